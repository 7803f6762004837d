/*
 * Searches a centred region of a camera frame for a face, checks the crop with a classifier, and
 * on class 1 initializes the face tracker on it. Results go out through FaceProcessingDone.
 * Face.findFace fills static Face fields (the image2 pixels, face and frame corners, point arrays,
 * timings, pose angles), and run() reads them afterwards. A face inside the frame gets the full
 * report; any other frame gets an empty rectangle list and null point arrays.
 */
package com.talretor.mobile.capture.facedetection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;

import com.talretor.mobile.capture.nativecode.Face;
import com.talretor.mobile.capture.tf.TFDetector;

import java.util.ArrayList;

public class FaceDetectionRunnable implements Runnable {
    private static final String TAG = "FaceDetectionRunnable";
    GenuineIDFaceCallback callback;
    byte[] _image;
    int _width;
    int _height;
    Face _face;
    /**
     * Overwritten in run() before findFace uses it, so the crop that is logged first reflects the
     * initial 0.0, the full frame.
     */
    double border = 0.0;
    /**
     * Fraction of the height trimmed from top and bottom; for a height of 480 that is 80 rows
     * each.
     */
    double borderVert = 0.167;
    boolean _backCamera;
    TFDetector _tfDetector;

    Context _context;

    public FaceDetectionRunnable(GenuineIDFaceCallback c, byte[] image, int width, int height, Face face, boolean backCamera, TFDetector tfDetector, Context context) {

        callback = c;
        _face = face;
        _image = image;
        _width = width;
        _height = height;
        _backCamera = backCamera;

        _tfDetector = tfDetector;

        _context = context;
    }

    /**
     * Rotates only the luma plane 90 degrees clockwise. Each column is walked left to right and
     * read bottom to top, giving an image imageHeight wide and imageWidth tall; bytes beyond
     * width*height (chroma) are ignored.
     */
    public byte[] rotate(byte[] data, int imageWidth, int imageHeight) {
        byte [] yuv = new byte[imageWidth*imageHeight];
        // Rotate the Y luma
        int i = 0;
        for(int x = 0; x < imageWidth;x++) {
            for(int y = imageHeight-1; y >= 0;y--) {
                yuv[i] = data[y*imageWidth+x];
                i++;
            }
        }
        return yuv;
    }

    @Override
    public void run()
    {
        Log.d(TAG, "run");
        String log = "find face (java) " + _image.length + " " + _width + " x " + _height + " = " + _height*_width;
        Log.d(TAG, log);

        int left = (int)Math.round(_width * border);
        int top = (int)Math.round(_height * border);
        int right = (int)Math.round(_width - _width*border);
        int bottom = (int)Math.round(_height - _height*border);

        Log.d(TAG, "crop: " + left + ", " + top + ", " + right + ", " + bottom);

        double circleminus = 0.5 - borderVert;
        // Sets the horizontal margin so the region is as wide as it is tall. For 640x480: (320 -
        // 159.84) / 640 is about 0.2503, giving x 160 to 480 and y 80 to 400, a 320x320 square.
        // The halving is integer division.
        border = (_width/2 - (_height * circleminus))/_width;

        _face.findFace(_image, _width, _height, (int)Math.round(_width * border),
                (int)Math.round(_height * borderVert), (int)Math.round(_width - _width*border),
                (int)Math.round(_height - _height*borderVert));

        Bitmap b = Bitmap.createBitmap(Face.image2, _width, _height, Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix();
        // The 270-degree rotation swaps width and height; the face corners are compared against
        // the rotated bitmap.
        matrix.postRotate(270);

        b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);

        // With zero correction, the face must lie strictly inside the frame rectangle.
        double borderCorrection = 0.0;
        boolean borderTest = Face.x1 > (Face.x1Frame + borderCorrection) && Face.y1 > (Face.y1Frame + borderCorrection) && Face.x2 < (Face.x2Frame - borderCorrection)  && Face.y2 < (Face.y2Frame - borderCorrection);

        Boolean isoResult = false;

        // The casts truncate the coordinates, and these checks keep the crop below inside the
        // bitmap.
        if((int)Face.x1 > 0 && (int)Face.y1 > 0 && (int)Face.x2 > 0 && (int)Face.y2 > 0 && b.getWidth() >= (int)Face.x2 && b.getHeight() >= (int)Face.y2 && borderTest) {

            Log.d(TAG, "crop image");

            Bitmap croppedBitmap = Bitmap.createBitmap(b, (int)Face.x1, (int)Face.y1, (int)Face.x2 - (int)Face.x1, (int)Face.y2 - (int)Face.y1);

            Log.d(TAG, "run tf detector...");
            // Class 1 starts the tracker and sets isoResult; class 0 only logs; any other value
            // does neither.
            int isoClass = _tfDetector.run(croppedBitmap, croppedBitmap.getWidth(), croppedBitmap.getHeight(), 128, 128, 2, _context, true);
            if(isoClass ==0)
            {
                Log.d(TAG, "NO iso.");
            }
            else if(isoClass == 1)
            {
                Log.d(TAG, "Iso!");
                // The tracker gets the rotated bitmap and the face box as x, y, width, height.
                _face.initTracker(b, b.getWidth(), b.getHeight(), (int)Face.x1, (int)Face.y1, (int)Face.x2 - (int)Face.x1, (int)Face.y2 - (int)Face.y1);
                isoResult = true;
            }

            // Order is face, frame, border; with zero correction, the border rect equals the frame
            // rect.
            ArrayList<RectF> rects = new ArrayList<RectF>();

            RectF faceRect = new RectF();
            faceRect.set((float) Face.x1,  (float) Face.y1, (float) Face.x2, (float) Face.y2);
            RectF frameRect = new RectF();
            frameRect.set((float) Face.x1Frame,  (float) Face.y1Frame, (float) Face.x2Frame, (float) Face.y2Frame);
            RectF borderRect = new RectF();
            borderRect.set((float)(Face.x1Frame + borderCorrection),  (float)(Face.y1Frame + borderCorrection), (float)(Face.x2Frame - borderCorrection), (float)(Face.y2Frame - borderCorrection));

            rects.add(faceRect);
            rects.add(frameRect);
            rects.add(borderRect);

            int[] x = null;
            int[] y = null;

            // Point arrays are forwarded only when both axes are non-empty; otherwise null is
            // sent.
            if(Face.x != null && Face.x.length > 0 && Face.y != null && Face.y.length > 0)
            {
                x = Face.x;
                y = Face.y;
            }

            int[] kptsX = null;
            int[] kptsY = null;

            if(Face.kptsX != null && Face.kptsX.length > 0 && Face.kptsY != null && Face.kptsY.length > 0)
            {
                kptsX = Face.kptsX;
                kptsY = Face.kptsY;
            }

            Log.d(TAG, "face processing done...");
            // The two margins use the recomputed horizontal border, e.g. 240 and 320 for 640x480.
            // isoResult fills both the iso flag parameters.
            callback.FaceProcessingDone(rects, b, isoResult, x, y, kptsX, kptsY, _width, _height, (int)(_height*border*2), (int)(_width*border*2), Face.width, Face.height, Face.processingTimeFace, Face.processingTimeIso, Face.processingTime, Face.processingTimeReference, Face.faceFound, isoResult, Face.enoughFound, Face.kptsCountReference, Face.rotationPitch, Face.rotationRoll, Face.rotationYaw);
        }
        else
        {
            // Same margins and timings, but no rectangles or points and the iso-found flag forced
            // to false.
            callback.FaceProcessingDone(new ArrayList<RectF>(), b, isoResult, null, null, null, null, _width, _height, (int)(_height*border*2), (int)(_width*border*2), Face.width, Face.height, Face.processingTimeFace, Face.processingTimeIso, Face.processingTime, Face.processingTimeReference, Face.faceFound, false, Face.enoughFound, Face.kptsCountReference, Face.rotationPitch, Face.rotationRoll, Face.rotationYaw);
        }
    }
}
