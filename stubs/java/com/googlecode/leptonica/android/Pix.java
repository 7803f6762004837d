/*
 * Host replacement of tess-two's leptonica Pix (com.rmtheis:tess-two, whose native code runs only
 * on Android). The image is held in Java memory; OCR is handed on to Debian's Tesseract via tess4j
 * (see com.googlecode.tesseract.android.TessBaseAPI). Only the members the project uses are here.
 */
package com.googlecode.leptonica.android;

/**
 * An image of depth 1 (value 1 is black), 8 (grey 0..255) or 32 (ARGB), row by row.
 */
public class Pix {

    final int width;
    final int height;
    final int depth;
    int[] data;

    Pix(int[] data, int width, int height, int depth) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.depth = depth;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getDepth() {
        return depth;
    }

    /**
     * Returns the colour (ARGB) of the pixel at x, y.
     */
    public int getPixel(int x, int y) {
        int value = data[y * width + x];
        if (depth == 32) {
            return value;
        }
        int grey = depth == 1 ? (value == 1 ? 0 : 255) : value;
        return 0xFF000000 | (grey << 16) | (grey << 8) | grey;
    }

    /**
     * Frees the pixels. The Pix must not be used afterwards.
     */
    public void recycle() {
        data = null;
    }
}
