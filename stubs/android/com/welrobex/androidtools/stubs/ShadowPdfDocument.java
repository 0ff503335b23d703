/*
 * Stand-in for Android's PDF renderer, android.graphics.pdf.PdfDocument (which PrintedPdfDocument
 * extends): it has no natives under Robolectric. Its pages have their PageInfo's size, and their
 * canvas records each bitmap drawn with its destination rectangle; writeTo hands the pages to
 * Apache PDFBox, which writes the PDF. A Robolectric shadow, for the tests only, never packaged.
 */
package com.welrobex.androidtools.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;

import dalvik.system.CloseGuard;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    @RealObject
    private PdfDocument realDocument;

    private final List<PdfDocument.Page> finishedPages = new ArrayList<>();
    private boolean closed;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        throwIfClosed();
        PageCanvas canvas = new PageCanvas(pageInfo.getPageWidth(), pageInfo.getPageHeight());
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas),
                ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        throwIfClosed();
        // Android's PdfDocument throws IllegalStateException when a page is started before the
        // previous one is finished, or when a page is finished that is not the current one. This
        // stub keeps no current page, so pages may overlap and any page, even the same one twice,
        // is appended.
        finishedPages.add(page);
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        throwIfClosed();
        try (PDDocument pdf = new PDDocument()) {
            for (PdfDocument.Page page : finishedPages) {
                PageCanvas canvas = (PageCanvas) page.getCanvas();
                PDPage pdfPage = new PDPage(new PDRectangle(canvas.width, canvas.height));
                pdf.addPage(pdfPage);
                try (PDPageContentStream content = new PDPageContentStream(pdf, pdfPage)) {
                    for (int i = 0; i < canvas.images.size(); i++) {
                        RectF dst = canvas.destinations.get(i);
                        // PDF counts y from the bottom of the page, Android from the top.
                        content.drawImage(LosslessFactory.createFromImage(pdf, canvas.images.get(i)),
                                dst.left, canvas.height - dst.bottom, dst.width(), dst.height());
                    }
                }
            }
            pdf.save(out);
        }
        out.flush();
    }

    @Implementation
    protected void close() {
        finishedPages.clear();
        closed = true;
        ReflectionHelpers.<CloseGuard>getField(realDocument, "mCloseGuard").close();
    }

    private void throwIfClosed() {
        if (closed) {
            throw new IllegalStateException("document is closed!");
        }
    }

    /** A page's canvas: reports the page size and records what is drawn on it. */
    static class PageCanvas extends Canvas {
        final int width;
        final int height;
        final List<BufferedImage> images = new ArrayList<>();
        final List<RectF> destinations = new ArrayList<>();

        PageCanvas(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
            // Android's Canvas takes a null src as the whole bitmap. Here a null src throws, and
            // only this drawBitmap overload is recorded, so other drawing never reaches the
            // written PDF.
            int[] argb = new int[src.width() * src.height()];
            bitmap.getPixels(argb, 0, src.width(), src.left, src.top, src.width(), src.height());
            BufferedImage image = new BufferedImage(src.width(), src.height(), BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, src.width(), src.height(), argb, 0, src.width());
            images.add(image);
            destinations.add(new RectF(dst));
        }
    }
}
