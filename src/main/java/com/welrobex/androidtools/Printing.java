package com.welrobex.androidtools;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Headless fragment like DeviceInfo; automatic paper size also relies on DeviceInfo.instance being
 * attached.
 */
public class Printing extends Fragment {

    public static final String LOGGINGPREFIX = "Printing: ";
    public static final String TAG = "UnityMonkeysPrinting";
    public static Context context= null;


    String gameObjectName;
    public static boolean debug = false;
    public static Printing instance;

    //Initiate UnityMonkeysPrinting
    public static void InitiatePlugin(String gameObjectNameParam, boolean debugParam)
    {
        //initiate debugging
        debug = debugParam;
        PrintLog("Start printing activity (fragment)");

        // Reference to this class (for static and Unity access)
        instance = new Printing();
        // Set the game object name
        instance.gameObjectName = gameObjectNameParam;
        // Add fragment
        FragmentManager fragmentManager = UnityPlayer.currentActivity.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(instance, TAG);
        fragmentTransaction.commit();

    }

    /**
     * printing handling
     * @param activity
     * @param printBitmap
     * @param printJobName
     * @param papersize
     */
    private void PrintImageToPrinter(Activity activity, Bitmap printBitmap, String printJobName, PrintAttributes.MediaSize papersize)
    {
        PrintLog("Initialize printmanager");
        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);

        //determine the media (paperzise)
        PrintLog("Determine media (paper) size");
        PrintAttributes.MediaSize mediaSize;
        // A null size means the caller asked for "auto"; the size then follows the network or
        // locale country.
        if(papersize == null) {
            mediaSize = GetUserPaperSize();
        } else {
            mediaSize = papersize;
        }
        PrintLog("Media/papersize set to: " + mediaSize.toString());

        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        builder.setMediaSize(mediaSize);
        //Always use full page;
        builder.setMinMargins(PrintAttributes.Margins.NO_MARGINS);

        PrintLog("Initiate printing the bitmap");
        printManager.print(printJobName, new ImagePrintAdapter(context, printBitmap), builder.build());
    }


    private PrintAttributes.MediaSize GetUserPaperSize() {
        //return based on user indicated country settings
        PrintAttributes.MediaSize papersize = PrintAttributes.MediaSize.ISO_A4;

        //get network source. Network first
        String countryCode = DeviceInfo.instance.GetTelephoneNetworkProviderCountry();
        // Any network country other than US or CA, including an empty one, falls through to the
        // locale country.
        if (!"US".equals(countryCode) && !"CA".equals(countryCode)) {
            //no country based on network, check locale
            countryCode = Locale.getDefault().getCountry();
            // Locale.getCountry() can return a three-digit area code instead of two letters, which
            // is why the numeric codes are also checked below.
            if( countryCode != null)
                countryCode = countryCode.toUpperCase();
        }
        if ("US".equals(countryCode) || "CA".equals(countryCode))
        {
            //USA and Canada use the letter format
            papersize = PrintAttributes.MediaSize.NA_LETTER;
        }
        else
            if ("840".equals(countryCode) || "124".equals(countryCode))
            {
                //numeric country codes of USA and Canada
                papersize = PrintAttributes.MediaSize.NA_LETTER;
            }

        return papersize;
    }

    //Printing to the LOG on the device
    private static void PrintLog(String message) {
        if (debug == true)
            Log.d(TAG, LOGGINGPREFIX + message);
    }

    private void ShowToast(String toastMessage) {
        Toast toast = Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_LONG);

        //Default toast is small and center. Below defines the desired toast at bottom
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();

    }

    /**
     * Printing an image from the unity side
     * @param imagepath
     * @param printJobName
     * @param papersize
     */
    public void PrintImage( String imagepath, String printJobName, String papersize) {
        //First check sdk if not 23 or higher; then don't
        if (DeviceInfo.DeviceSDK() < android.os.Build.VERSION_CODES.M) {
            PrintLog("SDK 23 or higher needed for printing (Android 6)");
            ShowToast("SDK 23 or higher needed for printing (Android 6)");
            return;
        }

        PrintLog(String.format("Printing filepath: %s", imagepath));

        //print handling
        if (printJobName == null || printJobName.isEmpty()) printJobName = "PrintJob_UnityMonkeysPrinting";

        if (papersize == null) papersize = "auto";
        // Makes matching case-insensitive: "a4" becomes "A4" and selects ISO_A4; "auto" or any
        // unknown value such as "LEGAL" leaves mediaSize null.
        papersize = papersize.toUpperCase(); //for evaluation easyness
        PrintAttributes.MediaSize mediaSize = null; // default will be determined based on phone locale

        //Use non-auto value
        switch (papersize) {
            case "LETTER": {
                mediaSize = PrintAttributes.MediaSize.NA_LETTER;
                break;
            }

            case "A4": {
                mediaSize = PrintAttributes.MediaSize.ISO_A4;
                break;
            }
        }

        //generate the bitmap
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Canvas(Bitmap) in onWrite throws on an immutable bitmap, so the decoded bitmap must be
        // mutable.
        options.inMutable = true;

        // decodeFile returns null for a missing or undecodable file; onWrite checks for a null or
        // zero-sized bitmap.
        Bitmap printBitmap = BitmapFactory.decodeFile(imagepath, options);

        //initiate printing
        PrintImageToPrinter(this.getActivity(), printBitmap, printJobName, mediaSize);

    }

    /**
     * Implementation of the printdocumentadapter printing a single bitmap
     */
    public class ImagePrintAdapter extends PrintDocumentAdapter
    {
        private PrintedPdfDocument mDocument;
        private Context mContext;
        private Bitmap mBitmap;

        public ImagePrintAdapter(Context ctx, Bitmap bitmap) {
            super();
            PrintLog("ImagePrintAdapter initalized");
            mContext = ctx;
            mBitmap = bitmap;
        }

        @Override
        public void onLayout( PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata ) {
            PrintLog("ImagePrintAdapter setup layout and create PDF");
            // Create PDF with size defined by printer; a document from an earlier layout is closed
            if (mDocument != null) mDocument.close();
            mDocument = new PrintedPdfDocument(mContext, newAttributes); // PrintAttributes contains paper size and margin

            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
            } else {
                PrintDocumentInfo.Builder builder = new PrintDocumentInfo
                        .Builder("print_output.pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(1);
                // Always one page, whatever the bitmap size; the true flag reports changed
                // content, so the framework calls onWrite again after each layout.
                PrintDocumentInfo info = builder.build();
                //everything is ok, layout finished
                callback.onLayoutFinished(info, true);

            }
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                            CancellationSignal cancellationSignal, WriteResultCallback callback) {

            PrintLog("ImagePrintAdapter add PDF page");
            // start page
            PdfDocument.Page page = mDocument.startPage(0);
            PrintLog("Page Height: " + page.getInfo().getPageHeight());
            PrintLog("Page Width: " + page.getInfo().getPageWidth());

            //check if bitmap is ok. If not; abort writing
            if (mBitmap == null || mBitmap.getWidth() == 0 || mBitmap.getHeight() == 0)
            {
                //failed to add the page: close the document and report the failure
                Log.e(TAG, LOGGINGPREFIX + "Print onWrite Bitmap empty");
                mDocument.finishPage(page);
                mDocument.close();
                mDocument = null;
                callback.onWriteFailed("Print onWrite Bitmap empty");
                return;
            }

            //Draw the bitmap to the PDF page
            new Canvas(mBitmap);
            Rect bitmapRect = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());

            // draw the page
            final Canvas canvasPage = page.getCanvas();
            canvasPage.setDensity(150); //dpi to adjust. Input in dpi
            final float pageWidth = canvasPage.getWidth();
            final float pageHeight = canvasPage.getHeight();

            // The smaller ratio fits the whole bitmap on the page without distortion. Example: a
            // 595 x 842 page and a 1000 x 500 bitmap give min(0.595, 1.684) = 0.595.
            final float canvasScale = Math.min(
                    pageWidth / bitmapRect.width(),
                    pageHeight / bitmapRect.height());
            PrintLog("Page scale: " + canvasScale);

            // Centers the scaled bitmap. Continuing the example, the drawn size is 595 x 297.5, so
            // left = 0 and top = 421 - 148.75 = 272.25.
            final RectF targetRect = new RectF(
                    pageWidth / 2 - bitmapRect.width() * canvasScale / 2,
                    pageHeight / 2 - bitmapRect.height() * canvasScale / 2,
                    pageWidth / 2 + bitmapRect.width() * canvasScale / 2,
                    pageHeight / 2 + bitmapRect.height() * canvasScale / 2);
            PrintLog("Page margins: " + targetRect);


            PrintLog("Add bitmap to PDF");
            //ultimately add the bitmap to the PDF page
            canvasPage.drawBitmap(mBitmap, bitmapRect, targetRect, null);

            //finish / finalize the page
            mDocument.finishPage(page);

            //write the PDF to the output descriptor
            try {
                mDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
            } catch (IOException e) {
                callback.onWriteFailed(e.toString());
                return;
            } finally {
                // The document is closed after every write attempt, so each onWrite needs the
                // document built by the preceding onLayout.
                mDocument.close();
                mDocument = null;
            }
            //write report
            PageRange pg[] = new PageRange[1];
            // Reports page 0 as written, matching the single page set in onLayout.
            pg[0] = new PageRange(0, 0);
            callback.onWriteFinished(pg);
        }
    }

    //Send message back to the Unity engine
    void SendUnityMessage(String callbackFunction, String msg)
    {
        Log.i(TAG, "UnityMonkeysPrintingSendUnityMessage(`"+callbackFunction+"`, `"+msg+"`)");
        UnityPlayer.UnitySendMessage(gameObjectName, callbackFunction, msg);
    }

    //called when the activity starts. Creates a reference to the active activity (fragment)
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        context = getActivity();
        PrintLog("Printing activity created");
    }

}
