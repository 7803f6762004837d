/*
 * Receives results from the face runnables: detection, matching, smile and blink each call their
 * own method from inside run(), so calls arrive on whatever thread executes the runnable.
 */
package com.talretor.mobile.capture.facedetection;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.ArrayList;

public interface GenuineIDFaceCallback {
    /**
     * FaceDetectionRunnable passes the same value as isoResult and isoFound on success; on a miss
     * the rects list is empty and the point arrays are null.
     */
    void FaceProcessingDone(ArrayList<RectF> rects, Bitmap bitmap, Boolean isoResult, int[] x, int[] y, int[] kptsX, int[] kptsY, int width, int height, int borderVert, int borderHorz, int faceWidth, int faceHeight, double processingTimeFace, double processingTimeIso, double processingTimeTotal, double processingTimeReference, boolean faceFound, boolean isoFound, boolean enoughFound, int kptsCount, double rotationPitch, double rotationRoll, double rotationYaw);
    /**
     * The bitmap is null when matching produced no tracked image.
     */
    void FaceMatchingDone(Bitmap bitmap, double matchingValue, Boolean result, double processingTimeFaceMatching, int kptsCount, int x1, int y1, int x2, int y2);
    void SmileProcessingDone(Bitmap b, boolean smile);
    void BlinkProcessingDone(Bitmap b, boolean blink);
}
