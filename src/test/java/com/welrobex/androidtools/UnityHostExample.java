/*
 * Runs as a Robolectric test but asserts nothing. It copies the image named by -Dimage into the
 * activity's files dir and prints each device fact. It then shares, mails and prints that image,
 * printing the intent each share started, with nested extras, and the print spooler shadow's log
 * lines. Each job has its own try block, so a RuntimeException is printed and the later jobs still
 * run.
 */
package com.welrobex.androidtools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.welrobex.androidtools.stubs.ShadowPrintManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Objects;

/**
 * The start: does Unity's part and no more. It starts the three plug-ins in an activity, calls
 * each job once as a game would and prints what came back. Run by the README's start command,
 * not by the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        DeviceInfo.InitiatePlugin("AndroidTools", true);
        Printing.InitiatePlugin("AndroidTools", true);
        // All three plug-ins are given one game object name here, unlike the tests, which give
        // each its own.
        Sharing.InitiatePlugin("AndroidTools", true);
        shadowOf(Looper.getMainLooper()).idle();

        // As a game saves a screenshot.
        String source = Objects.requireNonNull(System.getProperty("image"), "give -Dimage=PATH to a PNG or JPEG");
        File image = new File(activity.getFilesDir(), new File(source).getName());
        // The copy goes under the files dir, where the tests also place the image they share;
        // REPLACE_EXISTING lets the run be repeated with the same file.
        Files.copy(Paths.get(source), image.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // With no -Dpaper given, the paper is "auto", so the choice is left to the plug-in.
        String paper = System.getProperty("paper", "auto");

        System.out.println("Brand: " + DeviceInfo.DeviceBrand());
        System.out.println("Model: " + DeviceInfo.DeviceModel());
        System.out.println("Manufacturer: " + DeviceInfo.DeviceManufacturer());
        System.out.println("SDK: " + DeviceInfo.DeviceSDK());
        System.out.println("Language: " + DeviceInfo.DeviceLanguageISO());
        System.out.println("Network country: '" + DeviceInfo.instance.GetTelephoneNetworkProviderCountry() + "'");
        // Robolectric has the app's own package installed, so the first check is expected to print
        // true and the made-up package false.
        System.out.println("IsAppInstalled(" + activity.getPackageName() + "): "
                + DeviceInfo.instance.IsAppInstalled(activity.getPackageName()));
        System.out.println("IsAppInstalled(com.example.missing): " + DeviceInfo.instance.IsAppInstalled("com.example.missing"));

        try {
            Sharing.instance.ShareImage(image.getPath(), "My high score", "Share your score", null);
            // getNextStartedActivity removes the share's intent, so the e-mail line that follows
            // shows only the intent ShareToEmail started.
            System.out.println("ShareImage started " + describe(shadowOf(activity).getNextStartedActivity()));
        } catch (RuntimeException e) {
            System.out.println("ShareImage threw " + e);
        }
        try {
            Sharing.instance.ShareToEmail("friend@example.com", "My high score", "Beat this", image.getPath(), "Mail your score");
            System.out.println("ShareToEmail started " + describe(shadowOf(activity).getNextStartedActivity()));
        } catch (RuntimeException e) {
            System.out.println("ShareToEmail threw " + e);
        }
        try {
            Printing.instance.PrintImage(image.getPath(), "UnityHostExample", paper);
            // The shadow spooler logs whether layout and writing finished and where the PDF was
            // written, so those entries are the only report of the print.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ShadowPrintManager.TAG)) {
                System.out.println("PrintImage(" + paper + "): " + item.msg);
            }
        } catch (RuntimeException e) {
            System.out.println("PrintImage threw " + e);
        }
    }

    /**
     * Gives "nothing" for null; otherwise the action and type, then one indented line per extra. A
     * nested Intent, such as a chooser's EXTRA_INTENT, is described the same way, one level
     * deeper, and String arrays such as EXTRA_EMAIL are joined with commas.
     */
    private static String describe(Intent intent) {
        if (intent == null) {
            return "nothing";
        }
        StringBuilder text = new StringBuilder(intent.getAction() + " type=" + intent.getType());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                text.append("\n  ").append(key).append(" = ").append(value instanceof Intent ? describe((Intent) value).replace("\n", "\n  ")
                        : value instanceof String[] ? String.join(",", (String[]) value) : value);
            }
        }
        return text.toString();
    }
}
