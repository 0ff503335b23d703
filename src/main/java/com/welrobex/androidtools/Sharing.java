package com.welrobex.androidtools;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;

/**
 * Headless fragment; the share methods start activities through it, so it must be attached to
 * Unity's activity before they are called.
 */
public class Sharing extends Fragment {

    public static final String TAG = "UnityMonkeysSharing";
    public static final String LOGGINGPREFIX = "Sharing: ";
    public static Context context = null;


    String gameObjectName;
    public static boolean debug = false;
    public static Sharing instance;

    private Activity globalContext = null;

    //Initiate UnityMonkeysSharing
    public static void InitiatePlugin(String gameObjectNameParam, boolean debugParam)
    {
        //initiate debugging
        debug = debugParam;
        PrintLog("Start sharing activity (fragment)");

        // Reference to this class (for static and Unity access)
        instance = new Sharing();
        // Set the game object name
        instance.gameObjectName = gameObjectNameParam;
        // Add fragment
        FragmentManager fragmentManager = UnityPlayer.currentActivity.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(instance, TAG);
        fragmentTransaction.commit();

    }


    //Printing to the LOG on the device
    public static void PrintLog(String message) {
        if (debug == true)
            Log.d(TAG, LOGGINGPREFIX + message);
    }

    private void ShowToast(String toastMessage) {
        Toast toast = Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_LONG);

        //Default toast is small and center. Below defines the desired toast at bottom
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();

    }

    //Send message back to the Unity engine
    void SendUnityMessage(String callbackFunction, String msg)
    {
        Log.i(TAG, "UnityMonkeysSharingSendUnityMessage(`"+callbackFunction+"`, `"+msg+"`)");
        UnityPlayer.UnitySendMessage(gameObjectName, callbackFunction, msg);
    }

    //called when the activity starts. Creates a reference to the active activity (fragment)
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        globalContext = getActivity();
        PrintLog("Sharing activity created");
    }

    /**
     * get content-type of imageinformation
     * @param imagePath
     * @return
     */
    private String GetImageIntentType(String imagePath)
    {
        String contentType="image/";
        // Lower-cased only to match the extension; the file itself is not opened here. Example:
        // "Shot.PNG" gives extension "png".
        Uri fileUri =  Uri.fromFile(new File(imagePath.toLowerCase()) );
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());
        switch( extension )
        {
            case "png":
            case "jpg":
                return contentType + ("jpg".equals(extension) ? "jpeg" : extension);


        }
        return contentType+"*";
    }

    //Sharing image; optional with a message
    public void ShareImage(String imagePath, String msg, String chooserTitle, String packageName) {

        PrintLog("Start Sharing Image");

        //check if imagepath is not empty
        if (TextUtils.isEmpty(imagePath)) {
            PrintLog("Empty imagePath. Please provide a full path to the image");
            // For an empty path nothing is shared and no message goes back to Unity.
            return;
        }

        //get the package manager
        PackageManager packageManager = getActivity().getApplication().getBaseContext().getPackageManager();

        if (debug == true) {
            PrintLog("Parameter imagePath: " + imagePath);
            PrintLog("Parameter msg: " + msg);
            PrintLog("Parameter chooseHeader: " + chooserTitle);
            PrintLog("Parameter packageName: " + packageName);
            PrintLog("Authority: " + getActivity().getApplication().getBaseContext().getPackageManager());
            PrintLog("PackageName according to Android: " + getActivity().getApplication().getPackageName());
            PrintLog("Contextglobal: " + globalContext.toString());
            PrintLog("Get base context:" + getActivity().getBaseContext().toString());
            PrintLog("Unity activity: " + UnityPlayer.currentActivity.toString());
            PrintLog("Unity activity basecontext: " + UnityPlayer.currentActivity.getBaseContext().toString());
            PrintLog("imagePath: " + imagePath);
        }

        //Create an intent
        Intent intent = new Intent(Intent.ACTION_SEND);

        //Prepare to share image
        intent.setType( GetImageIntentType( imagePath ) );

        //When user provides text: Add the text to social media
        if (!TextUtils.isEmpty(msg)) {
            intent.putExtra(Intent.EXTRA_TEXT, msg);
        }

        //If the package name is given make sure the intent directly goes there
        if (!TextUtils.isEmpty(packageName)) {
            // With a package set, only that app can receive the intent.
            intent.setPackage(packageName);
        }

        //Retieve the URI of the image type
        Uri uri;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            //Use the Fileprovider
            //Using FileProvider with the right permissions and throwing the right intents results
            //in your app sharing a file with other apps, without exposing your file to the outside world or giving those other apps read or write access to your app's files.
            PrintLog("Send image via FileProvider");

            // Grant temporary read and write permission to the content URI
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION );
            // Lets the receiving app open the content URI without access to this app's other
            // files.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // Map the target file to a shareable content URI
            File imageFileToShare = new File(imagePath);
            // The authority is the app package name plus ".provider" and must match a FileProvider
            // declared in the manifest; getUriForFile throws IllegalArgumentException when it does
            // not, or when the file lies outside the provider's configured paths.
            uri = FileProvider.getUriForFile(UnityPlayer.currentActivity, getActivity().getApplication().getPackageName() + ".provider", imageFileToShare);

        }
        else
        {
            //Below is the traditional way of creating an URI
            PrintLog("Send image without Fileprovider");
            // Below Lollipop the raw file path is shared, so the receiving app needs read access
            // to that location.
            uri = Uri.parse("file://" + imagePath);
        }

        //Add the image
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        //Show the share options activity
        startActivity(Intent.createChooser(intent, chooserTitle));
    }

    //Send image to email; based on email address (optional)
    public void ShareToEmail(String recipient, String subject, String emailText, String imagePath, String chooseHeader) {

        // Below Lollipop, and when no email app matches, this falls back to ShareImage, which
        // drops recipient and subject and returns early on an empty imagePath.
        PrintLog( "Starting sharing image via email: " + imagePath );

        //check if Android version is supported for this intent (Android 5 and up)
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            //Share with regular Intent
            ShareImage( imagePath, emailText, chooseHeader, null);
        }
        else {
            //get the package manager
            PackageManager packageManager = getActivity().getApplication().getBaseContext().getPackageManager();

            if (debug == true) {
                PrintLog("Authority: " + getActivity().getApplication().getBaseContext().getPackageManager());
                PrintLog("PackageName: " + getActivity().getApplication().getPackageName());
                PrintLog("Contextglobal: " + globalContext.toString());
                PrintLog("Get base context:" + getActivity().getBaseContext().toString());
                PrintLog("Unity activity: " + UnityPlayer.currentActivity.toString());
                PrintLog("Unity activity basecontext: " + UnityPlayer.currentActivity.getBaseContext().toString());
                PrintLog("imagePath: " + imagePath);
            }

            //Prepare to share to email helps to filter email apps so will only see email apps
            Intent emailSelector = new Intent(Intent.ACTION_SENDTO);
            // Used only as a selector: the mailto SENDTO form limits matching apps to email
            // clients, while the ACTION_SEND intent still carries the attachment.
            emailSelector.setData(Uri.parse("mailto:"));

            //Create an intent
            Intent intent = new Intent(Intent.ACTION_SEND);

            //populate fields of the e-mail -------------------------
            //add recipients zero or more recipients
            if (!TextUtils.isEmpty(recipient)) {
                //put string array with e-mail adres
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
            }

            //add subject (optional)
            if (!TextUtils.isEmpty(subject)) {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }

            //add text (optional)
            if (!TextUtils.isEmpty(emailText)) {
                //add the text to social media
                intent.putExtra(Intent.EXTRA_TEXT, emailText);
            }

            //add an attachment
            if (!TextUtils.isEmpty(imagePath)) {
                // Grant temporary read and write permission to the content URI
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                File imageFileToShare = new File(imagePath);
                // Same authority and path rule as in ShareImage; a file outside the provider paths
                // throws here.
                Uri fileUri = FileProvider.getUriForFile(UnityPlayer.currentActivity, getActivity().getApplication().getPackageName() + ".provider", imageFileToShare);

                intent.putExtra(Intent.EXTRA_STREAM, fileUri);

            }
            //add the filter for email apps
            intent.setSelector(emailSelector);

            // check whether there is an Email application that can accept the intent
            if (intent.resolveActivity(packageManager) == null) {
                // Falls back to the general share sheet with no package restriction.
                PrintLog("No email app available for this intent.");
                //Share with regular Intent
                ShareImage( imagePath, emailText, chooseHeader, null);

            } else {
                //show the choose UI
                startActivity(intent);
                return;
            }
        }

    } //end method

} //end class
