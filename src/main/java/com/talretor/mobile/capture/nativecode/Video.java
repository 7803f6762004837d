/*
 * Declares native entry points from the jenidcore library that take Bitmaps, crop values and
 * counters, plus one shared static flag. The constructor only configures resources and logs;
 * native init() is a separate public method that the constructor does not call.
 */
package com.talretor.mobile.capture.nativecode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import com.talretor.genuineidmobilecore.utils.GenuineIDHelper;

public class Video
{
    private static final String TAG = "Video";
    
    static
    {
        System.loadLibrary("jenidcore");
    }
    
    public Video(Activity activity) {
        Log.d(TAG, "Video: constructor.");
        GenuineIDHelper.configureResources(activity);
        Log.d(TAG, activity.getFilesDir().toString());
        initVals();
    }
    
    public native void init();
    public native boolean findFeatures(Bitmap bmp, int capture_video);
    public native void initTracker(Bitmap bmp);
    public native void createTracker();
    public native void matchDocument(Bitmap bmp, int x, int y, int w, int h, int resetInitial, int imgCount);
    public native void initTrackerWithCrop(Bitmap bmp, double ratio, int width, int height, int capture_video, int startfrinz, int endfrinz, int matchTrackImage);
    public native void extractFeatures(Bitmap cropBmp, int extract_image, int nFeatures);
    
    /**
     * Empty, unlike Face, so constructing a Video resets no state.
     */
    private void initVals() {}
    
    /**
     * This flag is static, so all Video instances share it.
     */
    public static boolean featuresInsideFrame = false;
}
