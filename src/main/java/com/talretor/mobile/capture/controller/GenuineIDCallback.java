package com.talretor.mobile.capture.controller;

import android.graphics.Bitmap;

/**
 * Delivers the processed document image with its pixel size and two quality flags, leaving
 * acceptance to the receiver.
 */
public interface GenuineIDCallback {
    /**
     * Callback called when the exact rectangle processing is done
     *
     * @param exactCard               document image
     * @param width                   width of the document
     * @param height                  height of the document
     * @param isLuminanceEnough       is the luminance level good
     * @param isSharpnessAcceptable   is the image sharpness acceptable
     */
    void ExactRectProcessingDone(Bitmap exactCard, int width, int height,
                                 boolean isLuminanceEnough, boolean isSharpnessAcceptable);
}
