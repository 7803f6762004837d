/*
 * Declares Java entry points into the native jenidcore library, loaded once when the class
 * initializes, together with many public static fields: coordinate doubles and ints, int arrays,
 * timing doubles, angle doubles and boolean flags. Because every field is static, all Face
 * instances and callers share one copy of this state. Creating a Face configures resources through
 * GenuineIDHelper, runs native init with the app's files directory, and then resets the shared
 * fields. A new instance therefore clears values that an earlier instance or another reader may
 * still be using.
 */
package com.talretor.mobile.capture.nativecode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import com.talretor.genuineidmobilecore.utils.GenuineIDHelper;

public class Face
{
    private static final String TAG = "Face";
    
    /**
     * System.loadLibrary loads a given library only once per class loader, so DocFinder, MRZReader
     * and Video can ask for the same library again without loading it twice.
     */
    static
    {
        System.loadLibrary("jenidcore");
    }
    
    /**
     * Like every field below, this is shared by the whole process and is not tied to any one Face
     * instance.
     */
    public static   int[]     image                 = null;
    public static   double    x1                    = 0.0d;
    public static   double    y1                    = 0.0d;
    public static   double    x2                    = 0.0d;
    public static   double    y2                    = 0.0d;
    public static   int       x1Frame               = 0;
    public static   int       y1Frame               = 0;
    public static   int       x2Frame               = 0;
    public static   int       y2Frame               = 0;
    /**
     * The per-frame arrays start as null and are reset to null by initVals, so readers must check
     * for null before indexing.
     */
    public static   int[]     x1MouthFrame          = null;
    public static   int[]     y1MouthFrame          = null;
    public static   int[]     x2MouthFrame          = null;
    public static   int[]     y2MouthFrame          = null;
    public static   int[]     x1EyesFrame           = null;
    public static   int[]     y1EyesFrame           = null;
    public static   int[]     x2EyesFrame           = null;
    public static   int[]     y2EyesFrame           = null;
    public static   double[]  lFrame                = null;
    public static int faceX1                        = 0;
    public static int faceY1                        = 0;
    public static int faceX2                        = 0;
    public static int faceY2                        = 0;
    public static int faceX1_2                      = 0;
    public static int faceY1_2                      = 0;
    public static int faceX2_2                      = 0;
    public static int faceY2_2                      = 0;
    public static   int[]     x                     = null;
    public static   int[]     y                     = null;
    public static   int[]     kptsX                 = null;
    public static   int[]     kptsY                 = null;
    public static   int       width                 = 0;
    public static   int       height                = 0;
    public static   double    processingTime        = 0.0d;
    public static   double    processingTimeFace    = 0.0d;
    public static   double    processingTimeIso     = 0.0d;
    public static   double    processingTimeReference = 0.0d;
    public static   double    processingTimeBlink   = 0.0d;
    public static   double    processingTimeSmile   = 0.0d;
    public static   int       kptsCountReference    = 0;
    public static   int       widthImage            = 0;
    public static   int       heightImage           = 0;
    public static   int[]     image2                = null;
    public static   int[]     trackImage            = null;
    public static   double    rotationPitch         = 0.0d;
    public static   double    rotationRoll          = 0.0d;
    public static   double    rotationYaw           = 0.0d;
    /**
     * All result flags start false and are set back to false on each construction, so a true value
     * can only come from a later assignment.
     */
    public static   boolean   faceFound             = false;
    public static   boolean   isoFound              = false;
    public static   boolean   enoughFound           = false;
    public static   double    matchingValue           = 0.0;
    public static   boolean   matchingResult          = false;
    public static   boolean   blinkingResult          = false;
    public static   boolean   smilingResult         = false;
    public static    int      remainingBlinks       = 0;
    /**
     * The blink fields (remainingBlinks, blinkOpenAgain) start at zero and false, the same as
     * every other counter and flag here.
     */
    public static    boolean  blinkOpenAgain        = false;
    public static    int      kptsCount             = 0;
    public static   double    processingTimeFaceMatch = 0.0d;
    /**
     * initVals never touches closeEyes or trackImage, so these two keep whatever values they held
     * before a new Face is created.
     */
    public static   boolean   closeEyes             = false;
    public static int[]       smileImage            = null;
    public static int[]       blinkImage            = null;
    
    /**
     * The order matters: resources are configured first, native init receives the files directory
     * next, and the shared Java fields are cleared last.
     */
    public Face(Activity activity) {
        Log.d(TAG, "Face: constructor.");
        GenuineIDHelper.configureResources(activity);
        Log.d(TAG, activity.getFilesDir().toString());
        // The files directory is the same path DocFinder passes to its own native init.
        init(activity.getFilesDir().toString());
        // Clearing the fields after native init means any field native init might have set is
        // reset to its default here.
        initVals();
    }
    
    /**
     * findFace and matchFace both take a raw byte buffer with its width and height plus a left,
     * top, right, bottom rectangle.
     */
    public native boolean findFace(byte[] pixels, int width, int height, int left, int top, int right, int bottom);
    public native boolean destroy();
    public native void    processStillImage();
    public native boolean matchFace(byte[] pixels, int width, int height, int left, int top, int right, int bottom);
    public native void    initTracker(Bitmap bmp, int width, int height, int x, int y, int w, int h);
    /**
     * detectBlink and detectSmile each take a single bInit flag and return a boolean.
     */
    public native boolean detectBlink(boolean bInit);
    public native boolean detectSmile(boolean bInit);
    /**
     * nativeInitBitmap takes the width and height that the row calls below work with.
     */
    public native void    nativeInitBitmap(int w, int h);
    /**
     * Both row calls pass a row index with a caller-supplied int array, so the caller creates and
     * sizes that array.
     */
    public native void    nativeSetBitmapRow(int rowNumber, int[] rowData);
    public native void    nativeGetBitmapRow(int rowNumber, int[] rowData);
    private native boolean init(String path);
    
    /**
     * Resets fields to the same defaults as their declarations: null for arrays, 0 for numbers,
     * false for flags.
     */
    private void initVals() {
        image                 = null;
        x1                    = 0.0d;
        y1                    = 0.0d;
        x2                    = 0.0d;
        y2                    = 0.0d;
        x1Frame               = 0;
        y1Frame               = 0;
        x2Frame               = 0;
        y2Frame               = 0;
        x1MouthFrame          = null;
        y1MouthFrame          = null;
        x2MouthFrame          = null;
        y2MouthFrame          = null;
        x1EyesFrame           = null;
        y1EyesFrame           = null;
        x2EyesFrame           = null;
        y2EyesFrame           = null;
        lFrame                = null;
        faceX1                = 0;
        faceY1                = 0;
        faceX2                = 0;
        faceY2                = 0;
        faceX1_2              = 0;
        faceY1_2              = 0;
        faceX2_2              = 0;
        faceY2_2              = 0;
        x                     = null;
        y                     = null;
        kptsX                 = null;
        kptsY                 = null;
        width                 = 0;
        height                = 0;
        processingTime        = 0.0d;
        processingTimeFace    = 0.0d;
        processingTimeIso     = 0.0d;
        processingTimeReference = 0.0d;
        processingTimeBlink   = 0.0d;
        processingTimeSmile   = 0.0d;
        kptsCountReference    = 0;
        widthImage            = 0;
        heightImage           = 0;
        image2                = null;
        rotationPitch         = 0.0d;
        rotationRoll          = 0.0d;
        rotationYaw           = 0.0d;
        faceFound             = false;
        isoFound              = false;
        enoughFound           = false;
        matchingValue         = 0.0;
        matchingResult        = false;
        blinkingResult        = false;
        smilingResult         = false;
        remainingBlinks       = 0;
        blinkOpenAgain        = false;
        kptsCount             = 0;
        processingTimeFaceMatch = 0.0d;
        smileImage            = null;
        blinkImage            = null;
    }
    
}
