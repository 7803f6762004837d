/*
 * Wraps a native MRZ detector whose two shared libraries are loaded when the class is first used.
 * initReader must succeed before processFrame is useful. Both methods first compare the current
 * time with an expiry date returned by native code, and give MRZLICEXPIRED once it has passed.
 * Exceptions are caught and mapped to failure results instead of being thrown.
 */
package com.talretor.genuineidmobilemrz.mrzreader;

import android.app.Activity;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MRZReader {
    private static final String TAG = "MRZReader.";
    static
    { System.loadLibrary("everything"); }
    static
    { System.loadLibrary("genuineidapimrzlib"); }

    public static String mrz = "...";
    public static String line1 = "";
    public static String line2 = "";
    public static String line3 = "";
    public static int widthImage = 0;
    public static int heightImage = 0;
    public static int chcksm = 0;
    public static int[] image;

    public MRZReaderResult initReader(Activity ctx) {
        try {
            String dstr = getExpirationDate();
            Log.d(TAG, "date: " + dstr);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            // The native date must be in yyyy-MM-dd form, or parse throws and the result is
            // INITFAIL. before is false at or after the expiry moment, so that instant already
            // counts as expired.
            Date expirationDate = format.parse(dstr);
            if (new Date().before(expirationDate)) {
            } else {
                return MRZReaderResult.MRZLICEXPIRED;
            }

            String arch = System.getProperty("os.arch");
            Log.d(TAG, "architecture: " + arch);
            String selectedFolder = "";
            // Every ARM name tested, including 64-bit aarch64, selects armeabi-v7a, and i686
            // selects x86. Any other value leaves the folder empty, so the path becomes a bare
            // License_ directory.
            if (arch.equals("armv7l")) {
                selectedFolder = "armeabi-v7a";
            } else if (arch.equals("armv81")) {
                selectedFolder = "armeabi-v7a";
            } else if (arch.contains("arm")) {
                selectedFolder = "armeabi-v7a";
            } else if (arch.contains("aarch64")) {
                selectedFolder = "armeabi-v7a";
            } else if (arch.equals("i686")){
                selectedFolder = "x86";
            }
            Log.d(TAG, "selected folder: " + selectedFolder);
            String path = ctx.getFilesDir().toString() + "/License_" + selectedFolder+"/halcon_asl.lic";
            Log.d(TAG, "path: " + path);
            Log.d(TAG, "init mzr reader...");

            int ret = initMRZReader(path, "", ctx.getFilesDir().toString());
            Log.d(TAG, "...done.");
            // The native init signals success only with 1; any other value becomes INITFAIL.
            if (ret == 1) {
                return MRZReaderResult.INITSUCCESS;
            }
            else {
                return MRZReaderResult.INITFAIL;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return MRZReaderResult.INITFAIL;
        }
    }

    /**
     * The expiry check repeats on every frame. data goes to the native process call, whose
     * parameter is named nv21. Exceptions give MRZFAIL, which differs from MRZNOTFOUND, the result
     * when no zone is seen.
     */
    public MRZReaderResult processFrame(byte[] data, int width, int height) {
        try {
            String dstr = getExpirationDate();
            Log.d(TAG, "date: " + dstr);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Date expirationDate = format.parse(dstr);
            if (new Date().before(expirationDate)) {
            } else {
                return MRZReaderResult.MRZLICEXPIRED;
            }
            if (process(data, width, height)) {
                return MRZReaderResult.MRZFOUND;
            } else {
                return MRZReaderResult.MRZNOTFOUND;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return MRZReaderResult.MRZFAIL;
        }
    }

    public native int initMRZReader(String path,String mrzConfigFile,String baseDir);
    public native String getExpirationDate();
    public native boolean process(byte[] nv21, int width, int height);
}
