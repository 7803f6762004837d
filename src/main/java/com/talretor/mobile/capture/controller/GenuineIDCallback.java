package com.talretor.mobile.capture.controller;

import android.graphics.Bitmap;

/**
 * Delivers the processed document image with its pixel size, whether the document was found in it
 * and whether it is the crop of the still picture.
 */
public interface GenuineIDCallback {
    /**
     * Callback called when the exact rectangle processing is done
     *
     * @param exactCard               document image
     * @param width                   width of the document
     * @param height                  height of the document
     * @param isFound                 the document's corners were found
     * @param takePhoto               the image is the crop of the still picture, not a preview frame
     */
    void ExactRectProcessingDone(Bitmap exactCard, int width, int height,
                                 boolean isFound, boolean takePhoto);
}
