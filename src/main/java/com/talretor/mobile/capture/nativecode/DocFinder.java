/*
 * Declares Java entry points into the native jenidcore library, which is loaded once when the
 * class is first used, and keeps shared state in public static fields that every DocFinder
 * instance and caller sees. The constructor configures resources through GenuineIDHelper and keeps
 * the Activity, which init() then needs. init() builds two TFDetector models from that Activity
 * and passes the app's files directory to native initialization. Because the detectors are static,
 * the last init() call sets them for all callers.
 */
package com.talretor.mobile.capture.nativecode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import com.talretor.mobile.capture.helper.GenuineIDHelper;
import com.talretor.mobile.capture.tf.TFDetector;

public class DocFinder
{
    private static final String TAG = "DocFinder";
    private        Activity     currentActivity = null;
    /**
     * Both detectors stay null until init() runs, so the static getters return null before that.
     */
    private static TFDetector   _tf             = null;
    private static TFDetector   _smileTf        = null;
    
    public static TFDetector getTFDetector()
    {
        return _tf;
    }
    
    public static TFDetector getSmileTFDetector()
    { return _smileTf; }
    
    public static  int[] image                = null;
    public static  int[] imageDewarped        = null;
    public static  int[] resizedImage         = null;
    public static  int[] mrzImage         = null;
    public static  int   ul_x = 0;
    public static  int   ul_y = 0;
    public static  int   ur_x = 0;
    public static  int   ur_y = 0;
    public static  int   ll_x = 0;
    public static  int   ll_y = 0;
    public static  int   lr_x = 0;
    public static  int   lr_y = 0;
    public static  int   e_ul_x = 0;
    public static  int   e_ul_y = 0;
    public static  int   e_ur_x = 0;
    public static  int   e_ur_y = 0;
    public static  int   e_ll_x = 0;
    public static  int   e_ll_y = 0;
    public static  int   e_lr_x = 0;
    public static  int   e_lr_y = 0;
    public static  int   widthImage              = 0;
    public static  int   heightImage             = 0;
    public static  int   widthImageDewarped      = 0;
    public static  int   heightImageDewarped     = 0;
    public static  int   widthResizedImage       = 0;
    public static  int   heightResizedImage      = 0;
    /**
     * Starts at 5 rather than 0 like the other fields; the value is left as it stands.
     */
    public static  int   dewarpDocumentType      = 5;
    public static  int   mrzImageWidth      = 0;
    public static  int   mrzImageHeight      = 0;
    
    /**
     * Runs on first use of the class; if the library cannot be found, System.loadLibrary throws
     * UnsatisfiedLinkError and the class fails to initialize.
     */
    static
    {
        Log.d(TAG, "Loading native dependencies...");
        System.loadLibrary("jenidcore");
        Log.d(TAG, "Loading native dependencies... done.");
    }
    
    public DocFinder(Activity currentActivity) {
        // The resources are configured before the Activity is stored, so they are set up before
        // any native call can follow.
        GenuineIDHelper.configureResources(currentActivity);
        this.currentActivity = currentActivity;
    }
    
    /**
     * Call this only after the constructor, because it reads currentActivity for both models and
     * for the files directory. It returns the native init result; the detectors are replaced even
     * when that result is false.
     */
    public boolean init() {
        Log.d(TAG, "initialize TFDetector...");
        _tf      = new TFDetector("MRZ-valAcc_0.99903-trainAcc_1.00000_sop.tflite", currentActivity);
        _smileTf = new TFDetector("smileDNN.tflite", currentActivity);
        Log.d(TAG, "done.");
        return init(currentActivity.getFilesDir().toString());
    }
    
    private native boolean init(String path);
    
    public native boolean findRect(byte[] raster, int width, int height, int cropX1, int cropY1, int cropX2, int cropY2, int documentType);
    public native boolean findRectBitmap(Bitmap image, int cropX1, int cropY1, int cropX2, int cropY2, int documentType);
    public native boolean findMrz(Bitmap image, int width, int height, boolean oneLine);
    public native boolean findMrzRaw(byte[] raster, int width, int height, int coi, int moi, int previewWidth, int previewHeight);
    public native int     dewarpQuad(int[] pixels, int width, int height, int ul_x, int ul_y, int ur_x, int ur_y, int ll_x, int ll_y, int lr_x, int lr_y, int document_type);
    /**
     * Takes the pixel array with its width and height and a max_target_size, and returns an int
     * from native code.
     */
    public native int     resize(int[] pixels, int w, int h, int max_target_size);
    
}
