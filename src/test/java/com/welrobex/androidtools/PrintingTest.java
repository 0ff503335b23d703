/*
 * Prints a 200 x 100 red PNG through the printing plug-in and reads back, with PDFBox, the PDF
 * that the print-manager shadow writes to target/printed/<job>.pdf. The tests check the page size
 * for each paper name, how the image is fitted and centred, how "auto" chooses a paper from the
 * network and locale country, and what happens with a missing image or an SDK level below 23.
 * Before each print, printed() deletes the job's old file, so no assertion can pass on a PDF left
 * by an earlier run.
 */
package com.welrobex.androidtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;
import com.welrobex.androidtools.stubs.ShadowPrintManager;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PrintingTest {

    /**
     * Opaque ARGB values, the form in which getRGB returns pixels from both the source image and
     * the rendered page.
     */
    private static final int RED = 0xFFFF0000;
    private static final int WHITE = 0xFFFFFFFF;

    private Activity activity;
    private String imagePath;

    @Before
    public void startPlugins() throws IOException {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        DeviceInfo.InitiatePlugin("DeviceInfoObject", true);
        Printing.InitiatePlugin("PrintingObject", true);
        shadowOf(Looper.getMainLooper()).idle();

        // A red image twice as wide as high.
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 100; y++) {
                image.setRGB(x, y, RED);
            }
        }
        File file = new File(activity.getFilesDir(), "shot.png");
        ImageIO.write(image, "png", file);
        imagePath = file.getPath();
    }

    /**
     * Gives the path the shadow writes this job to and deletes any file already there; delete()
     * simply returns false when there is none.
     */
    private static File printed(String jobName) {
        File document = new File("target/printed", jobName + ".pdf");
        document.delete();
        return document;
    }

    /** Prints the image on the given paper, as a job of that name, and gives the one page's size. */
    private PDRectangle printOn(String paper) throws IOException {
        File document = printed(paper);
        // The paper name is also the job name, so each paper gets its own file, and the file is
        // read straight after the call, so the print must have run by the time PrintImage returns.
        Printing.instance.PrintImage(imagePath, paper, paper);
        try (PDDocument pdf = Loader.loadPDF(document)) {
            // One image is expected to give exactly one page.
            assertEquals(1, pdf.getNumberOfPages());
            return pdf.getPage(0).getMediaBox();
        }
    }

    @Test
    public void printImageOnA4FitsAndCentresTheImage() throws IOException {
        PDRectangle page = printOn("a4");

        // A4 is 210 x 297 mm, which is 595.3 x 841.9 points; the expected 595 and 841 are these
        // cut to whole points, because the shadow builds each page from the int sizes in PageInfo.
        assertEquals(595, page.getWidth(), 0);
        assertEquals(841, page.getHeight(), 0);
        try (PDDocument pdf = Loader.loadPDF(new File("target/printed/a4.pdf"))) {
            BufferedImage rendered = new PDFRenderer(pdf).renderImage(0);
            // Scaled to the page width (595 x 297.5), centred: rows 272 to 569 are the image.
            assertEquals(RED, rendered.getRGB(2, 420));
            // renderImage(0) renders at 72 dpi, so one pixel is one point: the image spans x 0 to
            // 594, and y from (841 - 297.5) / 2 = 271.75 to 569.25. The red probes sit a few
            // pixels inside that band and the white ones a few pixels outside it, clear of
            // anti-aliased edges.
            assertEquals(RED, rendered.getRGB(592, 275));
            assertEquals(RED, rendered.getRGB(297, 566));
            assertEquals(WHITE, rendered.getRGB(297, 268));
            assertEquals(WHITE, rendered.getRGB(297, 574));
        }
    }

    @Test
    public void printImageOnLetter() throws IOException {
        PDRectangle page = printOn("Letter");

        // Letter is 8.5 x 11 inches, which is exactly 612 x 792 points.
        assertEquals(612, page.getWidth(), 0);
        assertEquals(792, page.getHeight(), 0);
    }

    @Test
    public void autoPaperSizeFollowsNetworkThenLocaleCountry() throws IOException {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The width tells the two papers apart: 612 for Letter, 595 for A4.
        String[][] cases = {
            // network country, locale country, expected page width
            {"us", "NL", "612"},
            {"de", "CA", "612"},
            {"", "840", "612"},
            {"", "NL", "595"},
        };
        for (String[] c : cases) {
            // The network country and default locale are set again for every row, and
            // printOn("auto") deletes auto.pdf first, so each row is checked only against its own
            // print.
            shadowOf(telephony).setNetworkCountryIso(c[0]);
            Locale.setDefault(new Locale("en", c[1]));

            // The row's two countries make up the failure message, so a failure shows which row
            // failed.
            assertEquals(c[0] + "/" + c[1], Integer.parseInt(c[2]), printOn("auto").getWidth(), 0);
        }
    }

    @Test
    public void missingImageFailsTheWrite() {
        File document = printed("missing");
        // As on a device, decodeFile gives null for a missing file.
        ShadowBitmapFactory.setAllowInvalidImageData(false);

        // The path is inside the files dir, but no file is ever written there.
        Printing.instance.PrintImage(new File(activity.getFilesDir(), "none.png").getPath(), "missing", "A4");

        // Two logs are checked: the plug-in's own message from onWrite, and the shadow spooler's
        // onWriteFailed entry, which shows that the adapter reported the failure through the
        // callback.
        assertTrue(ShadowLog.getLogsForTag(Printing.TAG).stream()
                .anyMatch(log -> log.msg.equals(Printing.LOGGINGPREFIX + "Print onWrite Bitmap empty")));
        assertTrue(ShadowLog.getLogsForTag(ShadowPrintManager.TAG).stream()
                .anyMatch(log -> log.msg.startsWith("Write failed")));
        // The shadow opens the file with create and truncate before onWrite, so the file exists
        // but stays empty.
        assertEquals(0, document.length());
    }

    @Test
    public void belowSdk23NothingIsPrinted() {
        File document = printed("old");
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);

        Printing.instance.PrintImage(imagePath, "old", "A4");

        assertEquals("SDK 23 or higher needed for printing (Android 6)", ShadowToast.getTextOfLatestToast());
        // exists() rather than length(): the shadow would create the file, so below 23 the print
        // manager must not be reached at all.
        assertFalse(document.exists());
    }
}
