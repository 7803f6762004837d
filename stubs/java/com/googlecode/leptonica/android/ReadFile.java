/*
 * Host replacement of tess-two's leptonica ReadFile (com.rmtheis:tess-two, whose native code runs
 * only on Android): builds a Java-held Pix; OCR is handed on to Debian's Tesseract via tess4j
 * (see com.googlecode.tesseract.android.TessBaseAPI). Only the members the project uses are here.
 */
package com.googlecode.leptonica.android;

import android.graphics.Bitmap;

public class ReadFile {

    /**
     * Creates an 8-bit grey Pix from width * height grey bytes, row by row.
     */
    public static Pix readBytes8(byte[] pixelData, int width, int height) {
        int[] data = new int[width * height];
        for (int i = 0; i < data.length; i++) {
            data[i] = pixelData[i] & 0xFF;
        }
        return new Pix(data, width, height, 8);
    }

    /**
     * Creates a 32-bit (ARGB) Pix from the bitmap's pixels.
     */
    public static Pix readBitmap(Bitmap bmp) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] data = new int[width * height];
        bmp.getPixels(data, 0, width, 0, 0, width, height);
        return new Pix(data, width, height, 32);
    }
}
