/*
 * Checks, under Robolectric, what the device-info plug-in reports: build brand, model,
 * manufacturer and SDK level, the default locale's language, the network country in upper case,
 * and whether a package is installed. Each test first puts a new activity in
 * UnityPlayer.currentActivity and starts the plug-in, then calls both its static methods and those
 * on DeviceInfo.instance.
 */
package com.welrobex.androidtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    private Activity activity;

    @Before
    public void startPlugin() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Assigned before InitiatePlugin because the field is static: without this the plug-in
        // would see the activity left there by the previous test.
        UnityPlayer.currentActivity = activity;
        DeviceInfo.InitiatePlugin("DeviceInfoObject", true);
        // Robolectric's main looper does not run queued work on its own, so idling it lets
        // anything queued during start-up finish before a test calls the plug-in.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deviceFacts() {
        ShadowBuild.setBrand("Welrobex");
        ShadowBuild.setModel("Tab 10");
        ShadowBuild.setManufacturer("Welrobex Inc");
        Locale.setDefault(new Locale("nl", "NL"));

        assertEquals("Welrobex", DeviceInfo.DeviceBrand());
        assertEquals("Tab 10", DeviceInfo.DeviceModel());
        assertEquals("Welrobex Inc", DeviceInfo.DeviceManufacturer());
        // The expected 35 is not set in this test; it comes from the SDK level Robolectric runs
        // at, so running at another level changes it.
        assertEquals(35, DeviceInfo.DeviceSDK());
        // With the default locale nl_NL, the lower-case language code is expected, not the
        // country.
        assertEquals("nl", DeviceInfo.DeviceLanguageISO());
    }

    @Test
    public void networkCountryIsUpperCased() {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // With no network country set, an empty string is expected rather than null.
        assertEquals("", DeviceInfo.instance.GetTelephoneNetworkProviderCountry());

        shadowOf(telephony).setNetworkCountryIso("us");
        assertEquals("US", DeviceInfo.instance.GetTelephoneNetworkProviderCountry());
    }

    @Test
    public void isAppInstalled() {
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.othergame";
        shadowOf(activity.getPackageManager()).installPackage(game);

        assertTrue(DeviceInfo.instance.IsAppInstalled("com.example.othergame"));
        assertFalse(DeviceInfo.instance.IsAppInstalled("com.example.missing"));
    }
}
