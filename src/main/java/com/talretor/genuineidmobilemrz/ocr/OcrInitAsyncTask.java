/*
 * Loads Tesseract language data for the given code and engine mode from the app cache directory.
 * It then limits recognition to upper-case letters, digits and '<', with automatic segmentation
 * and orientation detection. The boolean outcome moves from the background thread to onPostExecute
 * on the UI thread, which writes it into the activity's initialized field, so the activity passed
 * in must be a GenuineIDMRZ2Activity.
 */
package com.talretor.genuineidmobilemrz.ocr;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.googlecode.tesseract.android.TessBaseAPI;
import com.talretor.genuineidmobilemrz.controller.GenuineIDMRZ2Activity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs TessBaseAPI.init off the UI thread. When init succeeded, it marks the activity as initialized.
 */
public final class OcrInitAsyncTask extends AsyncTask<String, String, Boolean> {
	private static final String TAG = OcrInitAsyncTask.class.getSimpleName();
	private Activity activity;
	private TessBaseAPI baseApi;
	private final String languageCode;
	private String languageName;
	private int ocrEngineMode;
	
	public OcrInitAsyncTask(Activity context, TessBaseAPI baseApi,
			String languageCode, String languageName, int ocrEngineMode) {
		this.activity = context;
		this.baseApi = baseApi;
		this.languageCode = languageCode;
		this.languageName = languageName;
		this.ocrEngineMode = ocrEngineMode;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(String... params) { 
		Log.d(TAG, "doInBackground()");
		Log.d("init", languageCode + " " + languageName + " - " + ocrEngineMode);
		// The data path is the cache directory with a trailing separator, and Tesseract looks for
		// a tessdata folder under it; a false return leaves the engine unconfigured.
		if(baseApi.init(activity.getCacheDir() + File.separator, languageCode, ocrEngineMode)){
			if(baseApi!=null){
				baseApi.setPageSegMode(TessBaseAPI.PageSegMode.PSM_AUTO_OSD);
				baseApi.setVariable("tessedit_char_blacklist", "");
				// The whitelist is the MRZ alphabet, where '<' is the filler character.
				baseApi.setVariable("tessedit_char_whitelist","ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789<");
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns -1; it closes neither stream and returns true
	 * only after reaching the end, with failures surfacing as IOException.
	 */
	private boolean copyFile(InputStream inputStream, OutputStream out) throws IOException {
		byte[] buf = new byte[1024];
		int len;
		while ((len = inputStream.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		return true;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Runs on the UI thread and also stores false, so a failed init leaves the flag false.
		super.onPostExecute(result);
		((GenuineIDMRZ2Activity)activity).initialized = result;
		Log.d(TAG, "ocr initialized. ("+result+")");
	}
}
