/*
 * Checks, under Robolectric, the intents the sharing plug-in starts for an image in the app's
 * files dir. For ShareImage, a chooser wraps an ACTION_SEND that carries a content URI, a read
 * grant, a MIME type taken from the file extension and an optional target package; an empty path
 * starts nothing. For ShareToEmail, the send intent is started directly when an e-mail app is
 * registered, and otherwise through a chooser. Started intents are read back in order from the
 * shadow activity.
 */
package com.welrobex.androidtools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    private Activity activity;
    private String imagePath;

    @Before
    public void startPlugin() throws IOException {
        // FileProvider keeps its roots per authority across tests, while each test has a new data dir.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        Sharing.InitiatePlugin("SharingObject", true);
        shadowOf(Looper.getMainLooper()).idle();

        File image = new File(activity.getFilesDir(), "shot.png");
        // An empty file is enough, because only the path and its URI are checked, never the
        // content.
        new FileOutputStream(image).close();
        imagePath = image.getPath();
    }

    /**
     * Each call removes the intent it returns and gives null once none are left, so several shares
     * in one test are read in turn.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertStream(Intent send) {
        // The image is expected as a content URI under the provider's authority rather than as a
        // file path, with read access granted through the flag checked below.
        assertEquals(Uri.parse("content://com.welrobex.androidtools.provider/files/shot.png"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void shareImageStartsChooser() {
        // The arguments are the image path, the text, the chooser title and the target package, as
        // the assertions below read them back.
        Sharing.instance.ShareImage(imagePath, "My score", "Share with", "com.example.chat");

        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals("My score", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("com.example.chat", send.getPackage());
        assertStream(send);
    }

    @Test
    public void intentTypeFollowsExtension() throws IOException {
        File jpg = new File(activity.getFilesDir(), "Shot.JPG");
        File gif = new File(activity.getFilesDir(), "shot.gif");
        new FileOutputStream(jpg).close();
        new FileOutputStream(gif).close();

        // A null text and a null package are expected to leave out EXTRA_TEXT and the package
        // altogether.
        Sharing.instance.ShareImage(jpg.getPath(), null, "Share", null);
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        assertNull(send.getPackage());
        assertNull(send.getStringExtra(Intent.EXTRA_TEXT));

        Sharing.instance.ShareImage(gif.getPath(), null, "Share", null);
        // The explicit <Intent> type argument is needed because the result is used directly
        // instead of being assigned.
        assertEquals("image/*", nextStarted().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
    }

    @Test
    public void emptyImagePathStartsNothing() {
        // An empty path is expected to start no activity at all, not even the chooser.
        Sharing.instance.ShareImage("", "My score", "Share with", null);

        assertNull(nextStarted());
    }

    @Test
    public void shareToEmailWithEmailApp() {
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        // The shadow package manager knows only the activities added here; this one gets an
        // ACTION_SEND filter in the default category, which is what counts as an installed e-mail
        // app in this test.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, filter);

        // The arguments are the recipient, subject, text, image path and chooser title; on this
        // path the send intent itself is expected, so the title goes unchecked.
        Sharing.instance.ShareToEmail("player@example.com", "High score", "Beat this", imagePath, "Mail with");

        Intent send = nextStarted();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[] {"player@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("High score", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Beat this", send.getStringExtra(Intent.EXTRA_TEXT));
        // A selector with a bare mailto: URI limits resolution to e-mail apps, while the main
        // intent still carries the attachment.
        assertEquals(Uri.parse("mailto:"), send.getSelector().getData());
        assertStream(send);
    }

    @Test
    public void shareToEmailWithoutEmailAppFallsBackToChooser() {
        // With no activity registered, the same call is expected to wrap its send intent in a
        // chooser titled with the last argument.
        Sharing.instance.ShareToEmail("player@example.com", "High score", "Beat this", imagePath, "Mail with");

        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Mail with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertEquals("Beat this", send.getStringExtra(Intent.EXTRA_TEXT));
        assertStream(send);
    }
}
