/*
 * Matches a frame against the tracked face and reports the rotated tracked image, match score,
 * point count and face box through FaceMatchingDone. matchFace fills static Face fields that run()
 * then reads. The reported result needs both the native match flag and the face lying within the
 * widened frame. A report is always sent, with a null bitmap when there are no tracked pixels.
 */
package com.talretor.mobile.capture.facedetection;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import com.talretor.mobile.capture.nativecode.Face;

public class FaceMatchingRunnable implements Runnable {
    private static final String TAG = "FaceMatchingRunnable";
    GenuineIDFaceCallback _c;
    byte[] _image;
    int _width;
    int _height;
    Face _face;
    /**
     * Trims a quarter from each side; 640x480 gives the region (160, 120) to (480, 360).
     */
    double border = 0.25;

    public FaceMatchingRunnable(GenuineIDFaceCallback c, byte[] image, int width, int height, Face face) {
        _c = c;
        _face = face;
        _image = image;
        _width = width;
        _height = height;

    }

    @Override
    public void run() {
        Log.d(TAG, "run face matching");
        String log = "face matching (java) " + _image.length + " " + _width + " x " + _height + " = " + _height*_width;
        Log.d(TAG, log);

        // Same values as those passed to matchFace, computed again for logging.
        int left = (int)Math.round(_width * border);
        int top = (int)Math.round(_height * border);
        int right = (int)Math.round(_width - _width*border);
        int bottom = (int)Math.round(_height - _height*border);

        Log.d(TAG, "crop: " + left + ", " + top + ", " + right + ", " + bottom);

        // Track Face
        _face.matchFace(_image, _width, _height, (int)Math.round(_width * border),
                (int)Math.round(_height * border), (int)Math.round(_width - _width*border),
                (int)Math.round(_height - _height*border));

        // Stays null without tracked pixels, so the callback has to accept a null bitmap.
        Bitmap b = null;
        if(Face.trackImage != null) {
            Bitmap trackBitmap = Bitmap.createBitmap(Face.trackImage, _width, _height, Bitmap.Config.ARGB_8888);
            Matrix matrix = new Matrix();
            matrix.postRotate(270);

            b = Bitmap.createBitmap(trackBitmap, 0, 0, trackBitmap.getWidth(), trackBitmap.getHeight(), matrix, true);
        }

        Log.d(TAG, "face matching done.");

        // negative correction: the face rect may extend a tenth of the frame width beyond the frame
        double borderCorrection = ((Face.x2Frame - Face.x1Frame) / -10);
        boolean borderTest = Face.faceX1 > (Face.x1Frame + borderCorrection) && Face.faceY1 > (Face.y1Frame + borderCorrection) && Face.faceX2 < (Face.x2Frame - borderCorrection)  && Face.faceY2 < (Face.y2Frame - borderCorrection);

        Log.d(TAG, "bordertest: " + borderTest);
        Log.d(TAG, "matching result: " + Face.matchingResult);

        // The face corners are sent even when the border test fails; only the result flag reflects
        // it.
        _c.FaceMatchingDone(b, Face.matchingValue, Face.matchingResult && borderTest, Face.processingTimeFaceMatch, Face.kptsCount, Face.faceX1, Face.faceY1, Face.faceX2, Face.faceY2);
    }
}
