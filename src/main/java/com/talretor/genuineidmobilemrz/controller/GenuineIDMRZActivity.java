/*
 * Base activity that reads a machine-readable zone from camera preview frames. onCreate reads the
 * "experimental" extra and copies the bundled asset folders into the files directory.
 * setupMRZDetectionView prepares the view and initializes the shared MRZReader. Each accepted
 * preview frame goes to an MRZRunnable on a new thread, which is given this activity as its
 * callback. MRZProcessingDone is the callback for a processed frame: it reads the static result
 * fields of MRZReader and passes them to the subclass through doAfterMRZDetection. The flags
 * found, ready and isProcessing together decide whether a frame starts work.
 */
package com.talretor.genuineidmobilemrz.controller;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.talretor.genuineidmobilecore.controller.GenuineIDBaseActivity;
import com.talretor.genuineidmobilecore.utils.CameraUtils;
import com.talretor.genuineidmobilecore.utils.Encoding;
import com.talretor.genuineidmobilecore.utils.Transformation2D2D;
import com.talretor.genuineidmobilecore.utils.Utils;
import com.talretor.genuineidmobilecore.view.TouchView;
import com.talretor.genuineidmobilemrz.R;
import com.talretor.genuineidmobilemrz.mrzreader.MRZReader;
import com.talretor.genuineidmobilemrz.mrzreader.MRZReaderResult;
import com.talretor.genuineidmobilemrz.mrzreader.MRZRunnable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Timer;

public abstract class GenuineIDMRZActivity extends GenuineIDBaseActivity implements GenuineIDMRZCallback {

	private static final String TAG = "GenuineID";

	/**
	 * Shared with every MRZRunnable; results are read afterwards from static fields of the
	 * MRZReader class, not from this instance.
	 */
	public MRZReader mrzReader = new MRZReader();

	private Transformation2D2D transformation2D2D = new Transformation2D2D();
	private CameraUtils cameraUtils = new CameraUtils();
	/**
	 * When true, onPreviewFrame still sets isProcessing but starts no MRZRunnable.
	 */
	boolean experimental = false;

	private int ratioX = 15;
	private int ratioY = 10;

	/**
	 * Counts every preview frame received, processed or not; it is used only in the timing log.
	 */
	private int overall = 0;

	/**
	 * Set once a frame reads successfully; from then on onPreviewFrame starts no more work.
	 */
	private boolean found = false;
	private boolean ready = true;
	public boolean back = false;

	/**
	 * current holds whole seconds of System.nanoTime, and count holds how many frames were started
	 * within that second.
	 */
	private long current = 0;
	private int count = 0;
	private int frameCount = 0;
	private int focusAreaSize = 25;
	private Bitmap bitmap = null;

	private Activity followActivity = null;

	private SurfaceView _surfaceView = null;
	private TouchView touchView = null;
	private SurfaceHolder _surfaceHolder = null;
	private Camera _camera = null;
	private double[] solution = new double[4];

	ImageView searchRect = null;
	Timer timer = new Timer();
	private String _lmLicensePath = "";
	
	boolean isProcessing = false;
	public boolean isFindingRect = false;
	
	
	double processFrameCompleteTime = 0.0;
	long processFrameStartTime = 0L;
    
    public Thread findThread = null;
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
	        WindowManager.LayoutParams.FLAG_FULLSCREEN); 

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String experimentalString = extras.getString("experimental");
			// parseBoolean yields true only for "true" in any letter case, so a missing or other
			// value leaves experimental false.
			experimental = Boolean.parseBoolean(experimentalString);
		}
		
		configureResources();
	    
	}
	
	/**
	 * Copies every asset folder whose name starts with "talretor" into the app files directory with
	 * the "talretor_" prefix removed. For example, asset "talretor_abc/f" becomes "<filesDir>/abc/f".
	 * Files that already exist are overwritten.
	 */
	private void configureResources() {
		int resId;
		int statusBarHeight = 0;
    	
    	Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        Log.d("GenuineIDmain", size.x+" x "+size.y);
		// The status bar height comes from the system dimen resource, and resId is 0 when it is
		// absent; the value is only logged.
		resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
        	statusBarHeight = getResources().getDimensionPixelSize(resId);
        }
        
        Log.d("GenuineIDmain", "status bar: "+statusBarHeight);
		
		AssetManager assetManager = getAssets();
		File file2 = getFilesDir();
		Log.d(TAG, ""+file2);
		File file = new File(file2.getPath());
		Log.d(TAG, "exists: "+file.exists());
		file.mkdirs();
		
		final String state = Environment.getExternalStorageState();
        Log.d(TAG, state);
        // Assets are copied only while external storage reports mounted, even though the target is
        // the internal files directory.
        if (Environment.MEDIA_MOUNTED.equals(state)) 
        {
        	try 
        	{
        		// list("") returns the top-level asset entries, which are then filtered by name
        		// prefix.
        		String[] files = assetManager.list("");
        		ArrayList<String> dirs = new ArrayList<String>();
        		for (int j=0; j<files.length; j++)
        		{
        			if (files[j].startsWith("talretor"))
        			{
        				dirs.add(files[j]);
        			}
        		}
        		for (String dir : dirs)
        		{
        			// A folder that matches "talretor" but has no underscore keeps its full name
        			// here.
        			String subdir = dir.replace("talretor_", "");
        			Log.d(TAG, "dirs: "+dirs);
        			if (file.exists()) 
        			{
        				files = assetManager.list(dir);
        				File file3 = new File(file+"/"+subdir);
        				Log.d(TAG, "folder exists: "+file3.exists());
        				Log.d(TAG, file+"/"+subdir);
        				// mkdir creates a single level; the files directory itself was created by
        				// mkdirs above.
        				if (!file3.exists()) {file3.mkdir();}
        				
        			    for (String filename : files) {
        			    	Log.d(TAG, subdir+" - "+filename);
                        	InputStream inputStream = assetManager.open(dir + "/" + filename);
                        	Log.d(TAG, "inputstream: "+inputStream);
                            Log.d(TAG, file+"/"+subdir+"/"+filename);
                            file3 = new File(file+"/"+subdir+"/"+filename);
                            // FileOutputStream truncates an existing file, which is why earlier
                            // copies are overwritten.
                            OutputStream outputStream = new FileOutputStream(file+"/"+subdir+"/"+filename);
                            byte[] buffer = new byte[1024];
                            int read;
                            while ((read = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, read);
                            }
                            inputStream.close();
                            inputStream = null;
                            outputStream.flush();
                            outputStream.close();
                            outputStream = null;
        			    }
        			}
        		}
        	} 
        	catch (IOException e) 
        	{
        		// A failure on one asset ends the whole copy loop, so later folders are skipped.
        		Log.e("ERROR", "Failed to get asset file list.", e);
        	}
        }
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		super.surfaceCreated(holder);
		// The base class has set up the holder by now, so the preview can start on this surface
		// (unless the camera could not be opened).
		if (getCamera() != null) {
			getCamera().startPreview();
		}
	}

	/**
	 * Must be called by the subclass with its preview surface. Any init result other than
	 * INITSUCCESS shows a toast for an expired or missing reader and then calls back(). Exceptions
	 * are only logged.
	 */
	public void setupMRZDetectionView(SurfaceView surfaceView) {

		super.setupView(surfaceView);

		try
		{
			MRZReaderResult mrzReaderInitResult = mrzReader.initReader(this);
			if (mrzReaderInitResult == MRZReaderResult.INITSUCCESS)
			{
				Log.d(TAG, "MRZ Reader successfully initialized!");
			}
			else
			{
				Log.d(TAG, "Something went wrong with initializing MRZ Reader!");	
				if (mrzReaderInitResult == MRZReaderResult.MRZLICEXPIRED)
				{
					Toast.makeText(this, R.string.mrzreader_expired, Toast.LENGTH_LONG).show();
				}
				else if (mrzReaderInitResult == MRZReaderResult.INITFAIL)
				{
					Toast.makeText(this, R.string.mrzreader_notfound, Toast.LENGTH_LONG).show();
				}
				back();
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {

		byte[] rotatedData = data;   
        
		// On this one device name the frame is rotated 180 degrees before reading; every other
		// device passes data through unchanged.
		if (Utils.getDeviceName().equals("LGE Nexus 5X"))
		{
			rotatedData = Encoding.rotateYUV420Degree180(data, getPreviewHeight(), getPreviewWidth());
		}

		overall++;

		// At most one frame is in work at a time. isProcessing is set before the thread starts and
		// cleared in MRZProcessingDone, or in the catches when the thread can't be started. Once
		// found is true, no later frame is read.
		if (!found && ready && !isProcessing) {

			try {
				
				// Whole seconds; for example nanoTime 3,700,000,000 becomes 3, so frames in the
				// same second increase count.
				long time = (long) (System.nanoTime() / 1000000000.0);
				if (time != current) {
					current = time;
					count = 0;
				}
				else {
					count++;
				}
				
				processFrameStartTime = System.nanoTime();
				
				// Set before the thread starts, so preview frames arriving while it runs are
				// skipped.
				isProcessing = true;
				
				if (!experimental)
				{
					Thread frameThread = new Thread(
							new MRZRunnable(this, 
									rotatedData, 
									super.getPreviewWidth(), 
									super.getPreviewHeight(), 
									mrzReader));
					frameThread.start();
				}

			}catch(OutOfMemoryError e) {
				Log.e("GenuineID", "out of memory... :/");
				// On memory exhaustion the flag is cleared so a later frame can retry, and the
				// reader is reinitialized with the license path and the files directory.
				isProcessing = false;
				System.gc();
				mrzReader.initMRZReader(_lmLicensePath, "", getFilesDir().toString());
			} catch (Exception e) {
				isProcessing = false;
				e.printStackTrace();
			}
		}

		// Runs on every preview frame, including skipped ones.
		System.gc();
	}
	
	@Override
	public void MRZProcessingDone(boolean result)
	{
		Log.d(TAG, "process frame result: "+result);
		
		// Elapsed seconds since the frame was started; for example 250,000,000 ns gives 0.25.
		processFrameCompleteTime = (System.nanoTime() - processFrameStartTime)/1000000000.0;
		Log.d(TAG, "processing frame ("+overall+") took "+processFrameCompleteTime+"s");
		
		if (result) {

			found = true;

			Log.d(TAG, "mrz detected: " + MRZReader.mrz);

			Log.d(TAG, MRZReader.line1);
			Log.d(TAG, MRZReader.line2);
			Log.d(TAG, MRZReader.line3);
			
			// Get instance of Vibrator from current Context
			Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrate for 500 milliseconds
			v.vibrate(500);	
			
			// MRZReader.image holds the pixels of the read image as ARGB_8888 values, sized
			// widthImage by heightImage.
			bitmap = Bitmap.createBitmap(MRZReader.image, MRZReader.widthImage, MRZReader.heightImage, Bitmap.Config.ARGB_8888);

			// A chcksm of 0 becomes false; any other value becomes true.
			doAfterMRZDetection(MRZReader.line1, MRZReader.line2, MRZReader.line3,
					MRZReader.chcksm == 0 ? false : true, bitmap, processFrameCompleteTime);

		}
		
        // Cleared on success as well, but found then keeps blocking further frames.
        isProcessing = false;
	}
	
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		if (success)
		{
			Log.d(TAG,"Camera focused");
		}
		else
		{
			Log.d(TAG,"Camera unfocused");
		}
	}
	
	/**
	 * Called when the reader fails to initialize; the subclass decides how to leave the screen.
	 */
	public abstract void back();
	
	/**
	 * Called once per successful read, on the thread that delivered MRZProcessingDone, with the
	 * three MRZ lines, the checksum flag, the image and the processing time in seconds.
	 */
	public abstract void doAfterMRZDetection(String line1, String line2, String line3, boolean checksumOk, Bitmap bitmap, double processFrameCompleteTime);

}
