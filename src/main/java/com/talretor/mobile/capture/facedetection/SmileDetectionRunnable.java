/*
 * Tracks a face in a new camera frame, classifies the cropped face and feeds the verdict to smile
 * detection. It reports a rotated frame and a smile flag through SmileProcessingDone. matchFace
 * runs first and leaves its results in static Face fields (tracked pixels, match flag, face and
 * frame corners) that the rest reads. Each of the three paths calls the callback once.
 */
package com.talretor.mobile.capture.facedetection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import com.talretor.genuineidmobilecore.utils.ImageUtils;
import com.talretor.mobile.capture.nativecode.Face;
import com.talretor.mobile.capture.tf.TFDetector;

public class SmileDetectionRunnable implements Runnable {
    private static final String TAG = "SmileDetectionRunnable";
    GenuineIDFaceCallback callback;
    byte[] _image;
    int _width;
    int _height;
    Face _face;
    /**
     * At 0.0 the region passed to matchFace is the whole frame, (0, 0, width, height).
     */
    double border = 0.0;
    int _expectedRuns;

    TFDetector _tfDetector;
    Context _context;

    public SmileDetectionRunnable(GenuineIDFaceCallback c, byte[] image, int width, int height, Face face, int expectedRuns, TFDetector tfDetector, Context context) {

        callback = c;
        _face = face;
        _image = image;
        _width = width;
        _height = height;

        _expectedRuns = expectedRuns;

        _tfDetector = tfDetector;
        _context = context;
    }

    @Override
    public void run() {
        Log.d(TAG, "run");
        String log = "find smile (java) " + _image.length + " " + _width + " x " + _height + " = " + _width*_height;
        Log.d(TAG, log);

        // Track Face
        _face.matchFace(_image, _width, _height, (int)Math.round(_width * border),
                (int)Math.round(_height * border), (int)Math.round(_width - _width*border),
                (int)Math.round(_height - _height*border));

        // Only a successful match with tracked pixels reaches the classifier; any other frame is
        // reported as no smile.
        if(Face.trackImage != null && Face.matchingResult) {
            Bitmap b = Bitmap.createBitmap(Face.trackImage, _width, _height, Bitmap.Config.ARGB_8888);
            Matrix matrix = new Matrix();
            // Rotating by 270 swaps the dimensions (640x480 becomes 480x640), and the face corners
            // are checked against this rotated size.
            matrix.postRotate(270);

            b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);

            // negative correction: the face rect may extend a tenth of the frame width beyond the frame
            double borderCorrection = ((Face.x2Frame - Face.x1Frame) / -10);
            boolean borderTest = Face.faceX1 > (Face.x1Frame + borderCorrection) && Face.faceY1 > (Face.y1Frame + borderCorrection) && Face.faceX2 < (Face.x2Frame - borderCorrection)  && Face.faceY2 < (Face.y2Frame - borderCorrection);

            // Positive corners within the rotated bitmap keep the crop below inside its bounds.
            if(Face.faceX1 > 0 && Face.faceY1 > 0 && Face.faceX2 > 0 && Face.faceY2 > 0 && b.getWidth() >= Face.faceX2 && b.getHeight() >= Face.faceY2 && borderTest) {
                Bitmap croppedBitmap = Bitmap.createBitmap(b, Face.faceX1, Face.faceY1, Face.faceX2 - Face.faceX1, Face.faceY2 - Face.faceY1);

                int detectedClass = _tfDetector.run(croppedBitmap, croppedBitmap.getWidth(), croppedBitmap.getHeight(), 64, 64, 2, _context, false);
                // Only class 1 is passed to detectSmile as true.
                boolean smile = _face.detectSmile(detectedClass == 1);

                if(!smile)
                    Log.d(TAG, "NO smile.");
                else if(smile)
                    Log.d(TAG, "Smile!");

                callback.SmileProcessingDone(b, smile);
            }
            else
            {
               // A face outside the widened frame still returns the tracked image, with false.
               callback.SmileProcessingDone(b, false);
            }
        }
        else
        {
            // Fallback path: the original frame bytes become a bitmap rotated the same way, so the
            // caller still gets a picture.
            Bitmap b = ImageUtils.convertDataToBitmap(_image, _width, _height);
            Matrix matrix = new Matrix();
            matrix.postRotate(270);

            b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);

            callback.SmileProcessingDone(b, false);
        }
    }
}
