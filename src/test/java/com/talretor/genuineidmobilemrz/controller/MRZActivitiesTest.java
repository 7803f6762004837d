/*
 * Robolectric tests of the two MRZ example screens. One checks that the first example lays out its
 * camera views and then closes on an expired licence. Another sets up a shadow back camera,
 * creates the second example's surface, focuses, and feeds a synthetic NV21 frame until the OCR
 * result appears. Others check OCR initialisation with absent language data and a camera that
 * cannot be opened. The helper screen() gives the root layout whose children (surface at 0, result
 * text at 1) the tests index into.
 */
package com.talretor.genuineidmobilemrz.controller;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talretor.examples.MRZ2ExampleActivity;
import com.talretor.examples.MRZExampleActivity;
import com.googlecode.tesseract.android.TessBaseAPI;
import com.talretor.genuineidmobilemrz.R;
import com.talretor.genuineidmobilemrz.ocr.OcrInitAsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test builds its own activity, so no state is carried between tests except what the shadows
 * keep.
 */
@RunWith(RobolectricTestRunner.class)
public class MRZActivitiesTest {

    // a passport (TD3) with valid check digits
    private static final String LINE1 = "P<D<<MUSTERMANN<<ERIKA<CHRISTINE<MARIA<<<<<<";
    /**
     * Second row of the TD3 sample; the scan test asserts that the OCR output begins with LINE1
     * and LINE2 joined by newlines.
     */
    private static final String LINE2 = "L898902C36D<<7408122F1204159AB184226C<<<<<84";

    @Test
    public void mrzExampleStopsAtExpiredLicence() {
        // setup() drives the activity through create, start and resume, so the views and the
        // licence check have run before the asserts.
        MRZExampleActivity activity = Robolectric.buildActivity(MRZExampleActivity.class).setup().get();

        assertTrue(screen(activity).getChildAt(0) instanceof SurfaceView);
        assertNotNull(activity.getTouchView().getParent());
        // The licence check reports through a toast and then finishes; the surface and touch view
        // must already be attached.
        assertEquals(activity.getString(R.string.mrzreader_expired), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mrz2ExampleReadsTd3MrzFromCameraFrames() throws Exception {
        // a portrait phone of 1080 x 1920 px with a back camera giving 1920 x 1080 frames, turned by 90 degrees
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xxhdpi");
        // Registers camera 0 as a back camera whose sensor is turned 90 degrees, so the activity
        // has to rotate its preview to match the portrait screen.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // Opens the shadow camera only to give it the preview sizes and focus modes the activity
        // will choose from, then releases it so the activity can open it itself.
        Camera device = Camera.open(0);
        device.getParameters().set("preview-size-values", "1920x1080,1280x720,640x480");
        device.getParameters().set("focus-mode-values", "auto,continuous-picture");
        device.release();

        MRZ2ExampleActivity activity = Robolectric.buildActivity(MRZ2ExampleActivity.class).setup().get();
        SurfaceView surface = (SurfaceView) screen(activity).getChildAt(0);
        // The callbacks are copied because surfaceCreated may register or remove callbacks, which
        // would disturb iteration over the live list.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(surface.getHolder());
        }
        Camera camera = activity.getCamera();
        assertTrue(shadowOf(camera).isPreviewing());
        // Matches the sensor orientation set above; the chosen preview is 1920 wide, the largest
        // of the three sizes offered.
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        assertEquals(1920, camera.getParameters().getPreviewSize().width);

        // tap to focus
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 900, 0));
        // A tap starts autofocus and sets the focusing flag; it clears only after the shadow
        // delivers the autofocus result.
        assertTrue(activity.isFocusing());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertFalse(activity.isFocusing());

        byte[] frame = frameWithMrz();
        TextView result = (TextView) screen(activity).getChildAt(1);
        // found is set before the result is posted to the UI thread: wait for the result text
        for (int i = 0; i < 600 && !result.getText().toString().endsWith(" ms)"); i++) {
            shadowOf(camera).invokePreviewCallback(frame);
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        // One last idle runs anything posted after the loop's final check.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.found);
        assertTrue(result.getText().toString().startsWith(LINE1 + "\n" + LINE2 + "\n"));
        // A successful read also writes mrzFinal.jpg into the cache directory.
        assertTrue(new File(activity.getCacheDir(), "mrzFinal.jpg").isFile());
    }

    @Test
    public void mrz2OcrInitWithoutLanguageDataLeavesActivityUninitialized() throws Exception {
        MRZ2ExampleActivity activity = Robolectric.buildActivity(MRZ2ExampleActivity.class).setup().get();
        // The tessdata folder exists but has no data for the language "missing", so initialisation
        // fails on the missing file rather than the missing folder.
        new File(activity.getCacheDir(), "tessdata").mkdirs();
        OcrInitAsyncTask task = new OcrInitAsyncTask(activity, new TessBaseAPI(), "missing", "Missing", TessBaseAPI.OEM_DEFAULT);
        task.execute();
        // get() blocks until the background work ends and returns its result; false means init
        // failed.
        assertFalse(task.get());
        // Runs the task's posted completion on the main thread before checking that the activity
        // did not mark itself initialized.
        ShadowLooper.idleMainLooper();
        assertFalse(activity.initialized);
    }

    /** A camera that another app holds: opening it fails. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            // Any open call fails as if another app held the camera.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void mrz2ExampleSurvivesABusyCamera() {
        MRZ2ExampleActivity activity = Robolectric.buildActivity(MRZ2ExampleActivity.class).setup().get();
        SurfaceView surface = (SurfaceView) screen(activity).getChildAt(0);
        // Creating and then destroying the surface with no camera must not crash; the activity
        // keeps its camera null.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(surface.getHolder());
            callback.surfaceDestroyed(surface.getHolder());
        }
        assertNull(activity.getCamera());
    }

    /**
     * Returns the first child of android.R.id.content, which is the activity's own root layout.
     */
    private static ViewGroup screen(android.app.Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * NV21 frame of 1920 x 1080 as the back camera delivers it: the upright 1080 x 1920 picture (the MRZ
     * black on white across the middle of the screen, in a monospaced font that the stand-in language data,
     * Tesseract's eng, reads) turned by 90 degrees counter-clockwise.
     */
    private static byte[] frameWithMrz() {
        Bitmap upright = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(upright);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.createFromFile("/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf"));
        paint.setTextSize(40);
        // Measures LINE2 at size 40 and scales the size so that line spans 860 px; e.g. a width of
        // 1000 px at size 40 gives size 34.4.
        paint.setTextSize(40 * 860 / paint.measureText(LINE2));
        canvas.drawText(LINE1, 110, 900, paint);
        // The second line sits 1.6 text heights below the first baseline, keeping the rows apart
        // for line detection.
        canvas.drawText(LINE2, 110, 900 + 1.6f * paint.getTextSize(), paint);
        int[] argb = new int[1080 * 1920];
        upright.getPixels(argb, 0, 1080, 0, 0, 1080, 1920);
        byte[] nv21 = new byte[1920 * 1080 * 3 / 2];
        for (int y = 0; y < 1080; y++) {
            for (int x = 0; x < 1920; x++) {
                // Frame pixel (x, y) takes upright pixel (column 1079 - y, row x); e.g. frame (0,
                // 0) comes from the upright top-right corner (1079, 0).
                int c = argb[x * 1080 + 1079 - y];
                // The luma byte uses the 0.299, 0.587, 0.114 weights scaled to integers; white
                // gives 255 and black 0.
                nv21[y * 1920 + x] = (byte) ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
            }
        }
        // 1920 * 1080 * 3 / 2 = 3,110,400 bytes: 2,073,600 luma and the rest interleaved chroma,
        // filled with 128 so the frame has no colour.
        java.util.Arrays.fill(nv21, 1920 * 1080, nv21.length, (byte) 128);
        return nv21;
    }
}
