/*
 * An abstract capture activity that finds and reads a machine-readable zone from camera preview
 * frames. onCreate starts the OCR engine setup asynchronously, and setupMRZDetectionView fixes a
 * 1.5:1 guide rectangle in screen pixels. Each preview frame, if the engine is ready and no search
 * or OCR is pending, the rectangle is converted into rotated preview coordinates and a find thread
 * starts. MrzFindingDone builds a bitmap from MRZReader's static results and starts an OCR thread.
 * MrzOcrDone accepts the read only when all three fields are found, and then the UI thread passes
 * the text and time to doAfterMRZDetection. The volatile flags gate work across the camera, worker
 * and UI threads.
 */
package com.talretor.genuineidmobilemrz.controller;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.googlecode.tesseract.android.TessBaseAPI;
import com.talretor.genuineidmobilecore.controller.GenuineIDBaseActivity;
import com.talretor.genuineidmobilecore.utils.ImageUtils;
import com.talretor.genuineidmobilemrz.mrzreader.MRZFindRunnable;
import com.talretor.genuineidmobilemrz.mrzreader.MRZInitAsyncTask;
import com.talretor.genuineidmobilemrz.mrzreader.MRZOCRRunnable;
import com.talretor.genuineidmobilemrz.mrzreader.MRZView;
import com.talretor.genuineidmobilemrz.ocr.OcrResult;
import com.talretor.mobile.capture.nativecode.MRZReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class GenuineIDMRZ2Activity extends GenuineIDBaseActivity implements GenuineIDMrzFindCallback {
    public static final String TAG = "GenuineIDMRZ_2_Activity";
    /**
     * Used as the Context for the Toast inside the posted Runnable.
     */
    GenuineIDMRZ2Activity that = null;
    MRZView mrzView = null;
    private boolean isEngineReady = false;
    private TessBaseAPI baseApi = null;
    public boolean initialized = false;
    public boolean ready = true;
    SurfaceView _surfaceView = null;
    /**
     * The 1.5:1 ratio is stored as 15000:10000 so integer maths can use it. The _magicUI corners
     * are the guide rectangle in screen pixels, and the Expected corners are the same rectangle
     * inset by 7.5% on each side.
     */
    int _ratioX = 0, _ratioY = 0,
            _magicUI_UL_X = 0, _magicUI_UR_X = 0, _magicUI_LR_X = 0, _magicUI_LL_X = 0,
            _magicUI_UL_Y = 0, _magicUI_UR_Y = 0, _magicUI_LR_Y = 0, _magicUI_LL_Y = 0,
            _magicUIExpected_UL_X = 0, _magicUIExpected_UL_Y = 0,
            _magicUIExpected_UR_X = 0, _magicUIExpected_UR_Y = 0,
            _magicUIExpected_LR_X = 0, _magicUIExpected_LR_Y = 0,
            _magicUIExpected_LL_X = 0, _magicUIExpected_LL_Y = 0;
    /**
     * The guide rectangle in preview-frame pixels, recomputed before every search.
     */
    int _magicFrame_UL_X = 0, _magicFrame_UL_Y = 0,
            _magicFrame_UR_X = 0, _magicFrame_UR_Y = 0,
            _magicFrame_LR_X = 0, _magicFrame_LR_Y = 0,
            _magicFrame_LL_X = 0, _magicFrame_LL_Y = 0;
    /**
     * Once true, no further searches start.
     */
    public volatile boolean found = false;
    public volatile boolean isFindingMrz = false;
    public volatile boolean isOcrMrz = false;

    /**
     * One native reader instance is handed to every find thread.
     */
    MRZReader _mrzReader = new MRZReader();
    MRZOCRRunnable mrzOcrRunnable = null;

    /**
     * mrzView is null until setupView has run.
     */
    public void setBoundingBoxes(List<Rect> boxesList){
      mrzView.setBoundingBoxes(boxesList);
      mrzView.invalidate();
    }

    public void setupView(SurfaceView surfaceView){
        Log.d(TAG, "setupView()");
        _surfaceView = surfaceView;
        super.setupView(surfaceView);
        // Added to the root view so the overlay sits above the camera surface.
        mrzView = new MRZView(getApplicationContext()); // add mrzView to activity
        ViewGroup parent = (ViewGroup) _surfaceView.getRootView();
        parent.addView(mrzView);
        Log.d(TAG, "added mrz view to rootview.");
    }

    /**
     * Returns the cache directory
     *
     * @return the cache directory
     */
    private File getStorageDirectory() {
      return this.getCacheDir();
    }

    /**
     * Initializes the OCR engine
     */
    private void initOCR() {
        // Cleared before the new engine exists so no frame uses it until onPostExecute reports the
        // result.
        isEngineReady = false;
        baseApi = new TessBaseAPI();
        new MRZInitAsyncTask(GenuineIDMRZ2Activity.this, baseApi) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // onPostExecute runs on the UI thread. A false result keeps every preview frame
                // from starting a search.
                isEngineReady = result;
            }
        }.execute(); //starts the initialisation
    }

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before any content is set on the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // no title bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN); // fullscreen
        Log.d(TAG, "onCreate()");
        that = this;
        initOCR();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the native OCR engine; onCreate makes a new one.
        baseApi.end();
    }

    public void setupMRZDetectionView(SurfaceView surfaceView){

        Log.d(TAG, "setupMRZDetectionView()");
        setupView(surfaceView);

        // get teh display
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getRealSize gives the full physical display, including system bar areas.
        display.getRealSize(size);

        // 1,5:1
        _ratioX = (int) Math.round(1.5d * 10000);
        _ratioY = Math.round(1 * 10000);

        // make coordinates for a 1,5 : 1 rectangle (the MRZ needs to be positioned in it)
        // UL------UR
        // |        |
        // |        |
        // LL------LR
        _magicUI_UL_X = 0;
        _magicUI_UR_X = size.x; // screen resolution - x
        _magicUI_LR_X = size.x; // screen resolution - x
        _magicUI_LL_X = 0;
        // For a 1080x1920 display, proportionalY = 1080 * 10000 / 15000 = 720, so the band runs
        // from y = 600 to y = 1320 across the full width.
        int proportionalY = size.x * _ratioY / _ratioX;
        _magicUI_UL_Y = (size.y / 2) - (proportionalY / 2);
        _magicUI_UR_Y = (size.y / 2) - (proportionalY / 2);
        _magicUI_LR_Y = (size.y / 2) + (proportionalY / 2);
        _magicUI_LL_Y = (size.y / 2) + (proportionalY / 2);

        // With the example above, the inset is 81 px horizontally and 54 px vertically, giving
        // expected corners 81..999 by 654..1266.
        float marginPercentage = 0.075f;

        _magicUIExpected_UL_X = (int)(_magicUI_UL_X + ((_magicUI_UR_X - _magicUI_UL_X) * marginPercentage));
        _magicUIExpected_UL_Y = (int)(_magicUI_UL_Y + ((_magicUI_LL_Y - _magicUI_UL_Y) * marginPercentage));

        _magicUIExpected_UR_X = (int)(_magicUI_UR_X - ((_magicUI_UR_X - _magicUI_UL_X) * marginPercentage));
        _magicUIExpected_UR_Y = (int)(_magicUI_UR_Y + ((_magicUI_LL_Y - _magicUI_UL_Y) * marginPercentage));

        _magicUIExpected_LR_X = (int)(_magicUI_LR_X - ((_magicUI_UR_X - _magicUI_UL_X) * marginPercentage));
        _magicUIExpected_LR_Y = (int)(_magicUI_LR_Y - ((_magicUI_LL_Y - _magicUI_UL_Y) * marginPercentage));

        _magicUIExpected_LL_X = (int)(_magicUI_LL_X + ((_magicUI_UR_X - _magicUI_UL_X) * marginPercentage));
        _magicUIExpected_LL_Y = (int)(_magicUI_LL_Y - ((_magicUI_LL_Y - _magicUI_UL_Y) * marginPercentage));

        Log.d(TAG, _magicUI_UL_X+", "+_magicUI_UL_Y);
        Log.d(TAG, _magicUI_UR_X+", "+_magicUI_UR_Y);
        Log.d(TAG, _magicUI_LR_X+", "+_magicUI_LR_Y);
        Log.d(TAG, _magicUI_LL_X+", "+_magicUI_LL_Y);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder){
        super.surfaceCreated(holder);

        // start preview, if the camera could be opened
        if (getCamera() != null) {
            getCamera().startPreview();
        }
    }

    @Override
    public void MrzOcrDone(boolean numberFound, boolean dateOfBirthFound, boolean dateOfExpiryFound, boolean mrzValid, final ArrayList<String> documentNumber, final ArrayList<String> dateOfBirth, final ArrayList<String> dateOfExpiry) {
        // Taken before the gate is cleared: a later search replaces mrzOcrRunnable.
        final OcrResult ocrResult = mrzOcrRunnable.ocrResult;
        // Clearing this lets onPreviewFrame start a new search when the read was incomplete.
        isOcrMrz = false;
        Log.d(TAG, "ocr done. "+numberFound+" "+dateOfBirthFound+" "+dateOfExpiryFound);
        Log.d(TAG, ""+documentNumber);
        Log.d(TAG, ""+dateOfBirth);
        Log.d(TAG, ""+dateOfExpiry);
        // ready and found are set only when all three fields are found. The Toast and the result are
        // posted to the UI thread because this callback comes from the OCR thread.
        if (numberFound && dateOfBirthFound && dateOfExpiryFound){
            ready = true;
            found = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(that, documentNumber+" "+dateOfBirth+" "+dateOfExpiry, Toast.LENGTH_LONG).show();
                    handleResult(ocrResult);
                }
            });
        }
    }

    @Override
    public void MrzFindingDone(int ul_x, int ul_y, int lr_x, int lr_y) {
        // The results are read from MRZReader's static fields, not from the method arguments.
        Log.d(TAG, "Mrz found: "+MRZReader.e_ul_x+", "+MRZReader.e_ul_y+", "+MRZReader.e_lr_x+", "+MRZReader.e_lr_y);
        // A zero-sized crop or a zero upper-left coordinate counts as no MRZ, and only the search
        // gate is cleared so the next frame retries.
        if (MRZReader.mrzImageWidth > 0 && MRZReader.mrzImageHeight > 0 && MRZReader.e_ul_x != 0 && MRZReader.e_ul_y != 0){
            // Set before isFindingMrz is cleared, so at no moment are both gates open and a second
            // search able to start.
            isOcrMrz = true;

            // create bitmap and save the bitmap to a location
            isFindingMrz = false;
            Bitmap bitmap;
            bitmap = Bitmap.createBitmap(MRZReader.mrzImage, MRZReader.mrzImageWidth, MRZReader.mrzImageHeight, Bitmap.Config.ARGB_8888);
            Log.d(TAG, "dimensions: "+MRZReader.mrzImageWidth+" x "+MRZReader.mrzImageHeight);
            // Each accepted crop overwrites the same cache file.
            ImageUtils.saveBitmapToPath(bitmap, new File(getStorageDirectory(), "mrzFinal.jpg").getAbsolutePath());

            Log.d(TAG, "start ocr!!!");
            // Kept in the field because MrzOcrDone reads its ocrResult.
            mrzOcrRunnable = new MRZOCRRunnable(GenuineIDMRZ2Activity.this, bitmap, baseApi);
            Thread t = new Thread(mrzOcrRunnable);
            t.setPriority(Thread.MAX_PRIORITY);
            t.start();
        } else {
            isFindingMrz = false;
        }
    }

    /**
     * Receives the recognised text and the recognition time from handleResult, on the UI thread.
     */
    public abstract void doAfterMRZDetection(String mrz, double time); // must be implemented in child activity

    @Override
    public void onPreviewFrame(byte[] d, Camera camera) {
        // WARNING: never change the array (byte[] d) since from that moment on the image will be distorted
        // it is necessary to set the buffer again by calling camera.addCallbackBuffer(d)!
        // d will be set and overwritten automatically by the camera and addCallbackBuffer just necessary if you want to use certain buffers

        // find mrz
        if (isEngineReady && !found && !isFindingMrz && !isOcrMrz) { // if not all parts of the MRZ are  there -> continue trying
            // Set at once so later frames skip work until MrzFindingDone clears it.
            isFindingMrz = true;
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Preview height runs along the screen width because the preview is rotated.
            int decorWidth = getWindow().getDecorView().getWidth();
            int decorHeight = getWindow().getDecorView().getHeight();
            // Scales screen pixels to preview pixels. For example, a 1080x2160 decor view with a
            // 1280x720 preview gives factor 1.5 and tmpFrameHeight = 2160 * 720 / 1080 = 1440.
            double factor = decorWidth/(double) getPreviewHeight();
            Log.d(TAG, "w: "+decorWidth+" / "+getPreviewHeight());
            Log.d(TAG, "h: "+decorHeight);
            Log.d(TAG, "factor: "+factor);
            double tmpFrameHeight = decorHeight * (double) getPreviewHeight() / decorWidth;
            Log.d(TAG, "getPrevieHeight(): "+getPreviewHeight());
            Log.d(TAG, "tmpFrameHeight: "+tmpFrameHeight);
            tmpFrameHeight = (int) tmpFrameHeight;
            Log.d(TAG, "tmpFrameHeight: "+((int) tmpFrameHeight-getPreviewWidth())/2);
            Log.d(TAG, "-> "+_magicUI_UL_X);

            // Each corner is divided by factor, then half the overflow of the scaled frame beyond
            // the preview width is removed from y. In the example that is (1440 - 1280) / 2 = 80,
            // so y = 600 becomes 320.
            _magicFrame_UL_X = (int) (_magicUI_UL_X / factor);
            _magicFrame_UL_Y = (int) (_magicUI_UL_Y / factor) - ((int) tmpFrameHeight - getPreviewWidth()) / 2;
            _magicFrame_UR_X = (int) (_magicUI_UR_X / factor);
            _magicFrame_UR_Y = (int) (_magicUI_UR_Y / factor) - ((int) tmpFrameHeight - getPreviewWidth()) / 2;
            _magicFrame_LR_X = (int) (_magicUI_LR_X / factor);
            _magicFrame_LR_Y = (int) (_magicUI_LR_Y / factor) - ((int) tmpFrameHeight - getPreviewWidth()) / 2;
            _magicFrame_LL_X = (int) (_magicUI_LL_X / factor);
            _magicFrame_LL_Y = (int) (_magicUI_LL_Y / factor) - ((int) tmpFrameHeight - getPreviewWidth()) / 2;

            // Rotates into the unrotated frame as x = y and y = previewHeight - x, so UR becomes
            // the upper-left and LL the lower-right. In the example, UR (720, 320) gives ul (320,
            // 0).
            int ulx = _magicFrame_UR_Y;
            int uly = getPreviewHeight() - _magicFrame_UR_X;
            int lrx = _magicFrame_LL_Y;
            int lry = getPreviewHeight() - _magicFrame_LL_X;

            // start finding the MRZ in a seperate Thread
            Log.d(TAG, "ul_x: "+ulx+" ul_y: "+(uly)+" lr_x: "+(lrx)+" lr_y: "+(lry));

            // start mrz detection
            // ATTENTION: needs preview width and preview height since the image needs to be rotated by 90 degrees
            MRZFindRunnable mrzFindRunnable = new MRZFindRunnable(this, d, getPreviewWidth(), getPreviewHeight(), ulx, uly, lrx, lry, _mrzReader, getApplicationContext());
            // The search runs off the camera thread, so onPreviewFrame returns at once.
            Thread mrzFindThread = new Thread(mrzFindRunnable);
            mrzFindThread.setPriority(Thread.MAX_PRIORITY);
            mrzFindThread.start();
        }
    }

    public void handleResult(OcrResult ocrResult) {
        Log.d(TAG, "handleResult()");
        // Called on the UI thread from MrzOcrDone once all three fields are found.
        String text = ocrResult.getText();
        double time = ocrResult.getRecognitionTimeRequired();
        doAfterMRZDetection(text, time);
    }
}
