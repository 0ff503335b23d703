/*
 * Stand-in for the print spooler and its printer behind PrintManager.print, which Robolectric
 * lacks. It runs the app's adapter as the spooler would, with the attributes it was given: onStart,
 * onLayout, on a finished layout onWrite of all pages into target/printed/<jobName>.pdf, then
 * onFinish. A Robolectric shadow, for the tests only, never packaged.
 */
package com.welrobex.androidtools.stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

@Implements(PrintManager.class)
public class ShadowPrintManager {

    public static final String TAG = "PrintSpooler";

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        documentAdapter.onStart();
        PrintDocumentInfo[] layout = new PrintDocumentInfo[1];
        documentAdapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                Log.i(TAG, "Layout finished: " + info);
                layout[0] = info;
            }
        }, new Bundle());

        if (layout[0] == null) {
            Log.e(TAG, "Layout not finished: nothing written");
        } else {
            File document = new File("target/printed", printJobName + ".pdf").getAbsoluteFile();
            document.getParentFile().mkdirs();
            try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(document,
                    ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE)) {
                documentAdapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                Log.i(TAG, "Write finished, pages " + Arrays.toString(pages) + ": document at " + document);
                            }

                            @Override
                            public void onWriteFailed(CharSequence error) {
                                Log.e(TAG, "Write failed: " + error);
                            }
                        });
            } catch (IOException e) {
                Log.e(TAG, "Cannot write " + document, e);
            }
        }
        documentAdapter.onFinish();
        // Android's PrintManager.print returns the PrintJob it started and the spooler calls the
        // adapter later. This stub has already run the whole adapter sequence synchronously, and
        // it returns null.
        return null;
    }
}
