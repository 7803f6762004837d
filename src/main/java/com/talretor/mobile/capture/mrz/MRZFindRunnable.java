/*
 * Crops a camera frame to a given box, rotates it 90 degrees and runs DocFinder's TF detector on
 * it, then reports through MrzFindingDone. Code 0, and the code expected for the document type (2
 * for TD1, 1 for TD3), lead to findMrz on the lower half of the rotated image, whose box is read
 * back from DocFinder's static e_ fields. Codes 3 and -1 are reported as 3 and any other code as
 * -1, both with zero corners.
 */
package com.talretor.mobile.capture.mrz;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;
import android.widget.Toast;

import com.talretor.genuineidmobilecore.utils.ImageUtils;
import com.talretor.mobile.capture.configuration.DocumentType;
import com.talretor.mobile.capture.nativecode.DocFinder;

public class MRZFindRunnable implements Runnable {

    private static String TAG = "MRZFindRunnable";

    byte[] _data;

    int _width;
    int _height;

    /**
     * Crop corners in frame pixels; lr must exceed ul on both axes, or the crop width or height is
     * not positive and createBitmap throws.
     */
    int _ul_x;
    int _ul_y;
    int _lr_x;
    int _lr_y;

    Context _context;
    Activity _activity;

    DocFinder _docFinder;

    GenuineIDMrzFindCallback callback;

    DocumentType _documentType;

    public MRZFindRunnable(GenuineIDMrzFindCallback callback, byte[] data, int width, int height, int ul_x, int ul_y, int lr_x, int lr_y, DocFinder docFinder, Context context, Activity activity, DocumentType documentType)    {

        this.callback = callback;

        _docFinder = docFinder;

        _data = data;

        _width = width;
        _height = height;

        _ul_x = ul_x;
        _ul_y = ul_y;
        _lr_x = lr_x;
        _lr_y = lr_y;

        _context = context;
        _activity = activity;

        _documentType = documentType;
    }

    @Override
    public void run() {

        Bitmap bitmap = ImageUtils.convertDataToBitmap(_data, _width, _height);

        // E.g., ul (100, 200) and lr (500, 300) crop 400x100, which is 100x400 after rotation.
        Bitmap crop = Bitmap.createBitmap(bitmap, _ul_x, _ul_y, _lr_x - _ul_x, _lr_y - _ul_y);

        Matrix matrix = new Matrix();
        matrix.postRotate(90);

        Bitmap rotated = Bitmap.createBitmap(crop, 0, 0, crop.getWidth(), crop.getHeight(), matrix, true);

        int result = -1;

        // result stays -1 when there is no detector, and is then reported like code 3.
        if (_docFinder != null && DocFinder.getTFDetector() != null && rotated != null) {

            result = DocFinder.getTFDetector().run(rotated, rotated.getWidth(), rotated.getHeight(), 64, 64, 4, _context, false);
        }

        if (result == 3 || result == -1) {

            callback.MrzFindingDone(0,0,0,0, 3, 0);
        }
        else if (result == 0) {

            // Toasts are shown on the UI thread, so this one is posted to the activity.
            _activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast toast = Toast.makeText(_activity, "1-Line MRZ found.", Toast.LENGTH_LONG);
                    toast.show();
                }
            });

            Bitmap lowerHalf = Bitmap.createBitmap(rotated, 0,rotated.getHeight()/2, rotated.getWidth(), rotated.getHeight()/2);

            _docFinder.findMrz(lowerHalf, lowerHalf.getWidth(), lowerHalf.getHeight(), true);

            callback.MrzFindingDone(DocFinder.e_ul_x, DocFinder.e_ul_y, DocFinder.e_lr_x, DocFinder.e_lr_y, result, 0);
        }
        else if (_documentType == DocumentType.TD1 && result == 2 || _documentType == DocumentType.TD3 && result == 1) {

            // Only this path is timed, and only the findMrz call; the code 0 path reports a time
            // of 0.
            long startTime = System.currentTimeMillis();

            Bitmap lowerHalf = Bitmap.createBitmap(rotated, 0,rotated.getHeight()/2, rotated.getWidth(), rotated.getHeight()/2);

            _docFinder.findMrz(lowerHalf, lowerHalf.getWidth(), lowerHalf.getHeight(), false);

            long stopTime = System.currentTimeMillis();

            long time = stopTime - startTime;

            Log.d(TAG, "findMRZ time: " + time);

            Log.d(TAG, "" + DocFinder.e_ul_x + " " + DocFinder.e_ul_y + " " + DocFinder.e_lr_x + " " + DocFinder.e_lr_y);

            callback.MrzFindingDone(DocFinder.e_ul_x, DocFinder.e_ul_y, DocFinder.e_lr_x, DocFinder.e_lr_y, result, time);
        }
        else {

            callback.MrzFindingDone(0,0,0,0, -1, 0);
        }
    }
}
