package com.talretor.genuineidmobilecore.core;

import android.graphics.Bitmap;

/**
 * Receives the result of a sharpness check on a frame.
 */
public interface GenuineIDSharpnessCallback {

    /**
     * @param frame     the checked frame
     * @param width     frame width in pixels
     * @param height    frame height in pixels
     * @param isSharp   whether the frame is sharp enough for document finding
     */
    void SharpnessProcessingDone(Bitmap frame, int width, int height, boolean isSharp);
}
