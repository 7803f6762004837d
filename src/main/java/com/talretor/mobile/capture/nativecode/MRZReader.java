/*
 * Declares two native MRZ search entry points from the jenidcore library and static fields for an
 * image, its size and four corner coordinates. These fields are shared by all instances.
 */
package com.talretor.mobile.capture.nativecode;

import android.graphics.Bitmap;

public class MRZReader
{
    private static final String TAG = "MRZReader.";
    
    static
    {
        System.loadLibrary("jenidcore");
    }
    
    public native boolean findMrz(Bitmap image, int coi, int moi);
    
    public native boolean findMrzRaw(byte[] raster, int width, int height, int coi, int moi, int previewWidth, int previewHeight);
    
    /**
     * The e_ corner fields and the image size use the same names as in DocFinder but are separate
     * static copies.
     */
    public static  int[] mrzImage         = null;
    public static  int   e_ul_x = 0;
    public static  int   e_ul_y = 0;
    public static  int   e_ur_x = 0;
    public static  int   e_ur_y = 0;
    public static  int   e_ll_x = 0;
    public static  int   e_ll_y = 0;
    public static  int   e_lr_x = 0;
    public static  int   e_lr_y = 0;
    public static  int   mrzImageWidth      = 0;
    public static  int   mrzImageHeight      = 0;
}
