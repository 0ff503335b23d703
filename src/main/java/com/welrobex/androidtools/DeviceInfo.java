package com.welrobex.androidtools;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

/**
 * Headless fragment attached to Unity's current activity so the instance methods can reach it
 * through getActivity(); the static members work without it.
 */
public class DeviceInfo extends Fragment {

    String gameObjectName;
	public static boolean debug = false;
	public static Context globalContext;
	public static final String LOGGINGPREFIX = "Info: ";

	// Set tag in logcat for easy filtering
	public static final String TAG = "UnityMonkeysDeviceInfo";

	// Runtime reference to this class
	public static DeviceInfo instance;


	// *********** Map Unity functions to C# ***********
    public static void InitiatePlugin(String gameObjectNameParam, boolean debugParam)
	{
		//Initiate debugging
		debug = debugParam;

		// Logged after debug is set, since PrintLog prints nothing while debug is false.
		PrintLog("Start DeviceInfo activity (fragment)");
		// Reference to this class (for static access)
		instance = new DeviceInfo();
		// Set the game object name
		instance.gameObjectName = gameObjectNameParam;
        // Add fragment
		FragmentManager fragmentManager = UnityPlayer.currentActivity.getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(instance, TAG);
		// commit() runs later on the main thread, so onCreate and getActivity() are only available
		// once the transaction has executed; instance methods called before that see no activity.
		fragmentTransaction.commit();

		// Show debugging / loggin on start
		if (debug == true)
		{
			PrintLog("Device: brand: " + DeviceBrand());
			PrintLog("Device: model: " + DeviceModel());
			PrintLog("Device: manufacturer: " + DeviceManufacturer());
			PrintLog("Device: SDK: " + DeviceSDK());
			PrintLog("Device: Language: " + DeviceLanguageISO());
		}
	}

	//Printing to the LOG on the device
	private static void PrintLog(String message)
	{
		if (debug == true)
			Log.d(TAG, LOGGINGPREFIX + message);
	}

	// ***********  Actual phone functions ***********

	public static String DeviceBrand()
	{
		return android.os.Build.BRAND;
	}

	 public static String DeviceModel() 
	{
		return android.os.Build.MODEL;
	}

	public static String DeviceManufacturer() 
	{
		return android.os.Build.MANUFACTURER;
	}

	public static int DeviceSDK() 
	{
		return android.os.Build.VERSION.SDK_INT;
	}

	//Returns device languange as two letter ISO 639-1 code
	public static String DeviceLanguageISO() 
	{
		return Locale.getDefault().getLanguage();
	}
	
	//Returns the network provider country
	public String GetTelephoneNetworkProviderCountry()
	{
		// Use this on the main activity to access the telephone service
		// Needs the fragment attached, because getActivity() returns null otherwise.
		TelephonyManager manager =(TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		// getNetworkCountryIso() gives an empty string when no network country is known;
		// upper-casing makes a result such as "us" compare equal to "US".
		String NetworkCountry=manager.getNetworkCountryIso();

		//return the network country in upper case
		if (NetworkCountry != null)
			NetworkCountry = NetworkCountry.toUpperCase();

		return NetworkCountry;
	}

	
	//Detect if an app is installed based on the Bundle identifier
    public boolean IsAppInstalled(String bundleId) 
	{
        // Use this on the main activity to access package manager
        PackageManager pm = getActivity().getApplication().getBaseContext().getPackageManager();

        //returns true if installed
        try {
            // Only the exception matters here: a missing package throws NameNotFoundException,
            // which maps to false.
            pm.getPackageInfo(bundleId, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    //Send message back to the Unity engine
    void SendUnityMessage(String callbackFunction, String msg)
    {
        Log.i(TAG, "UnityMonkeysDeviceInfoSendUnityMessage(`"+callbackFunction+"`, `"+msg+"`)");
        UnityPlayer.UnitySendMessage(gameObjectName, callbackFunction, msg);
    }

	//called when the activity starts. Creates a reference to the active activity (fragment)
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Keeps this fragment object across configuration changes, so the static instance keeps
		// pointing at the attached fragment.
		setRetainInstance(true);
		// Set only here, so globalContext stays null until the fragment is created.
		globalContext = getActivity();
		PrintLog("DeviceInfo activity created");
	}

} //end class
