/*
 * Host replacement of tess-two's leptonica WriteFile (com.rmtheis:tess-two, whose native code runs
 * only on Android): turns a Java-held Pix into a Bitmap; OCR is handed on to Debian's Tesseract via
 * tess4j (see com.googlecode.tesseract.android.TessBaseAPI). Only the members the project uses are
 * here.
 */
package com.googlecode.leptonica.android;

import android.graphics.Bitmap;

public class WriteFile {

    /**
     * Returns an ARGB_8888 bitmap of the Pix (1-bit: 1 black, 0 white; 8-bit: grey).
     */
    public static Bitmap writeBitmap(Pix pixs) {
        int[] colors = new int[pixs.width * pixs.height];
        for (int y = 0; y < pixs.height; y++) {
            for (int x = 0; x < pixs.width; x++) {
                colors[y * pixs.width + x] = pixs.getPixel(x, y);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixs.width, pixs.height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(colors, 0, pixs.width, 0, 0, pixs.width, pixs.height);
        return bitmap;
    }
}
