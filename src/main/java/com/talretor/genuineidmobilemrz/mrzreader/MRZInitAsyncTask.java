/*
 * Prepares a shared Tesseract engine for MRZ reading on a worker thread. doInBackground copies the
 * bundled OCRBplus.traineddata asset into the app cache, initialises the passed TessBaseAPI from
 * there, limits it to MRZ characters, and shows a toast if init fails. The engine is configured in
 * place, so OCR on it should start only after this task has finished.
 */
package com.talretor.genuineidmobilemrz.mrzreader;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MRZInitAsyncTask extends AsyncTask<String, String, Boolean> {
    private static final String TAG = MRZInitAsyncTask.class.getSimpleName();

    private Activity activity;
    private TessBaseAPI baseApi;

    public MRZInitAsyncTask(Activity activity, TessBaseAPI baseApi) {
        super();
        this.activity = activity;
        this.baseApi = baseApi;
    }

    /**
     * Streams 1024-byte chunks until read returns -1. The result is always true, and neither
     * stream is closed here, so the caller must close both.
     */
    private boolean copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return true;
    }

    protected Boolean doInBackground(String... strings) {
        //All initialization
        Log.d(TAG, "initReader...()");
        // The result of mkdir is ignored; it is false when the folder already exists, as on later
        // runs.
        new File(activity.getCacheDir() + "/tessdata").mkdir();
        //Tesseract
        try {
            // Tesseract resolves a language as tessdata/<language>.traineddata under the path
            // given to init, so this copy is the one the init below loads. The file is overwritten
            // on every run.
            File outFile = new File(activity.getCacheDir() + "/tessdata/OCRBplus.traineddata");
            InputStream istream = activity.getAssets().open("talretor_MRZ/OCRBplus.traineddata");
            FileOutputStream stream = new FileOutputStream(outFile);
            Log.d(TAG, "save file to: " + outFile.getAbsolutePath());
            copyFile(istream, stream);
            stream.close();
            istream.close();
        } catch (Exception e) {
            // A failed copy is only printed, and the method goes on to init, which then shows
            // whether usable data is present.
            e.printStackTrace();
        }
        try {
            File outFile2 = new File(activity.getCacheDir() + "/OCRBplus.traineddata");
            InputStream istream2 = activity.getAssets().open("talretor_MRZ/OCRBplus.traineddata");
            FileOutputStream stream2 = new FileOutputStream(outFile2);
            Log.d(TAG, "save file to: " + outFile2.getAbsolutePath());
            copyFile(istream2, stream2);
            stream2.close();
            istream2.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "init tesseract...");
        Log.d(TAG, "tesseract version: " + baseApi.getVersion());
        try {
            // The cache path gets a trailing separator because the engine appends the tessdata
            // folder name directly to it.
            boolean initialized = baseApi.init(activity.getCacheDir() + File.separator, "OCRBplus", TessBaseAPI.OEM_DEFAULT);
            if (initialized) {
                if (baseApi != null) {
                    // PSM_AUTO_OSD lets the engine segment the image itself, with orientation and
                    // script detection. The whitelist limits output to A–Z, digits and the '<'
                    // filler used in MRZ lines.
                    baseApi.setPageSegMode(TessBaseAPI.PageSegMode.PSM_AUTO_OSD);
                    baseApi.setVariable("tessedit_char_blacklist", "");
                    baseApi.setVariable("tessedit_char_whitelist", "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789<");

                }
                Log.d(TAG, "...tesseract initialized.");
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "tesseract not initialized.");

        // doInBackground runs off the main thread, so the toast is posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, "Some components could not be initialized!", Toast.LENGTH_LONG).show();
            }
        });
        return false;
    }

    /**
     * Runs on the UI thread and only logs; the Boolean result is not passed on.
     */
    protected void onPostExecute(Boolean result){
        Log.d(TAG, "tesseract initialization finished.");
        super.onPostExecute(result);
    }
}
