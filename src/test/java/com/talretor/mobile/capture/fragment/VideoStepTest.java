/*
 * Runs the video step of the capture under Robolectric, with CaptureDriver filming whatever Bitmap
 * show() puts in d.scene. Each test first reaches VideoFragment and keeps it in the video field,
 * which view(), progress() and picture() all read, so it must be set before any frame is drawn.
 * Frames without a document leave recording off, and the first frame with one starts it.
 * recordTilts() then feeds VideoFragment.RECORD_FRAMES frames, tilting left and then forward,
 * after which the capture moves on to TransactionPreviewActivity. The second test reaches the step
 * by a shortcut and drives it into its fail branch.
 */
package com.talretor.mobile.capture.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.camera2.CameraMetadata;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talretor.mobile.capture.CaptureDriver;
import com.talretor.mobile.capture.R;
import com.talretor.mobile.capture.configuration.DocumentType;
import com.talretor.mobile.capture.controller.GenuineIDActivity;
import com.talretor.mobile.capture.fragment.tutorial.TutorialDocumentCaptureFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Random;

import zalvofen.genuineid.Controller.TransactionPreviewActivity;
import zalvofen.genuineid.Model.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The video step inside the capture, filmed by CaptureDriver: a Canvas-drawn document with
 * printed blocks on a plain background, tilted and moved as the test asks.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoStepTest {
    /**
     * Only video capture is enabled here; face match and both NFC reads are off.
     */
    private static final String[] SETTINGS = {"enable_face_match=false", "enable_nfc_passport=false", "enable_nfc_iddl=false", "enable_video_capture=true"};

    private CaptureDriver d;
    private VideoFragment video;

    @Before
    public void device() throws Exception {
        // Only the device facts are set before each test; each test starts CaptureDriver itself,
        // because the second one prepares the activity by hand.
        CaptureDriver.deviceFacts(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
    }

    /** Job: passport front, then the video step: no document, no recording; the document tilting left, then forward, is recorded and the capture goes on to the preview. */
    @Test
    public void tiltedDocumentIsRecordedAndCaptureGoesOnToPreview() {
        d = CaptureDriver.start(SETTINGS);
        d.click(R.id.passportBtn2);
        assertNotNull(d.await(TutorialDocumentCaptureFragment.class, 1000));
        d.captureAndInspect(125 / 88.0, 5000);
        // The front is kept so the end of the test can check that Data holds this same Bitmap
        // instance.
        Bitmap front = ((GenuineIDActivity) d.activity).getFrontImage();
        assertNotNull(d.await(TutorialFragment.class, 1000));
        d.startFromTutorial();
        video = d.await(VideoFragment.class, 1000);

        // Two frames with only the background: recording must not start, so the icon stays hidden
        // and the progress stays at 0.
        show(picture(0, 0, 0, false));
        show(picture(0, 0, 0, false));
        assertEquals(View.INVISIBLE, view(R.id.record_icon).getVisibility());
        assertEquals(0, progress());

        // The first frame with an untilted document starts recording and asks for a left tilt.
        show(picture(0, 0, 0, true));
        assertEquals(View.VISIBLE, view(R.id.record_icon).getVisibility());
        assertTrue(shows(video.getView(), d.activity.getString(R.string.tilt_left)));

        recordTilts();

        assertEquals(TransactionPreviewActivity.class.getName(),
                shadowOf(d.activity).getNextStartedActivity().getComponent().getClassName());
        assertSame(front, Data.frontImage);
    }

    /** Fail branch: the document leaves the frame, the fail view shows; its button starts the recording over. */
    @Test
    public void documentLeavingFrameShowsFailViewAndRetryRecordsAgain() {
        d = CaptureDriver.start(SETTINGS);
        GenuineIDActivity activity = (GenuineIDActivity) d.activity;
        // The front capture is skipped: a TD1 type and a blank 200 x 126 front (ratio 1.587, close
        // to the card's 85.6 / 53.98) are set, then assembleData and settle lead to the video
        // tutorial.
        activity.setDocumentType(DocumentType.TD1);
        activity.setFrontImage(Bitmap.createBitmap(200, 126, Bitmap.Config.ARGB_8888));
        activity.assembleData();
        d.settle();
        d.startFromTutorial();
        video = d.await(VideoFragment.class, 1000);

        show(picture(0, 0, 0, true));
        // Each frame moves the card down by a further 1/25 of the preview height, so with a
        // 480-pixel preview that is 19, 38, 57 pixels and so on. The loop stops at the first frame
        // that brings up the fail view, or after 30 frames (1.2 preview heights).
        for (int i = 1; i <= 30 && view(R.id.videoFailView).getVisibility() != View.VISIBLE; i++) {
            show(picture(0, 0, i * video.getPreviewHeight() / 25, true));
        }
        assertEquals(View.VISIBLE, view(R.id.videoFailView).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.record_icon).getVisibility());
        // Frames are not looked at while the fail view shows.
        show(picture(0, 0, 0, true));
        assertEquals(View.INVISIBLE, view(R.id.record_icon).getVisibility());

        // Retry hides the fail view as GONE rather than INVISIBLE and resets the progress, so the
        // recording starts again from zero.
        d.click(R.id.videoFailBtn);
        assertEquals(View.GONE, view(R.id.videoFailView).getVisibility());
        assertEquals(0, progress());

        // As in the first test, a still document frame is needed to restart recording before the
        // tilts are fed.
        show(picture(0, 0, 0, true));
        recordTilts();
        assertEquals(TransactionPreviewActivity.class.getName(),
                shadowOf(d.activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The recorded frames: tilting left and back during the first half, forward and back during the second. */
    private void recordTilts() {
        // Each half is one sine arch: the angle is 25° times sin(pi * k / half), for k from 1 to
        // half. With half = 10, k = 5 gives 25° and k = 10 gives 0°, so the card ends each half
        // flat again.
        int half = VideoFragment.RECORD_FRAMES / 2;
        for (int i = 1; i <= VideoFragment.RECORD_FRAMES; i++) {
            boolean left = i <= half;
            double a = Math.toRadians(25) * Math.sin(Math.PI * (left ? i : i - half) / half);
            show(picture(left ? a : 0, left ? 0 : a, 0, true));
            // Every recorded frame must keep the fail view hidden.
            assertEquals(View.GONE, view(R.id.videoFailView).getVisibility());
            // This is checked on the frame that brings the left tilt back to 0°, before any
            // forward tilt has been shown.
            if (i == half) {
                assertTrue(shows(video.getView(), d.activity.getString(R.string.tilt_forward)));
            }
        }
    }

    private void show(Bitmap scene) {
        d.scene = scene;
        // The test fails at once if the driver's frame() returns false.
        assertTrue(d.frame());
    }

    private View view(int id) {
        return video.getView().findViewById(id);
    }

    private int progress() {
        return ((ProgressBar) view(R.id.progress_bar)).getProgress();
    }

    /**
     * Searches the tree depth-first: a view that is not VISIBLE hides its whole subtree, a
     * TextView matches only on its exact text, and the children of a ViewGroup are searched in
     * order.
     */
    private static boolean shows(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString().equals(text);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The portrait camera picture: a plain background and, in its centre, an ID card with printed
     * blocks, turned by angle left about its vertical axis and by forward about its horizontal
     * axis (the far edge looks shorter), and moved down by shift pixels.
     */
    private Bitmap picture(double left, double forward, int shift, boolean document) {
        int w = video.getFrameWidth(), h = video.getFrameHeight();
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.rgb(90, 100, 110));
        if (!document) {
            return bmp;
        }
        // The card is 80% of the frame width, with the ID-1 ratio of 85.6 x 53.98 mm; with w = 480
        // that gives cw = 384 and ch ≈ 242.2. shift moves only the centre, so the card can leave
        // the frame.
        float cw = 0.8f * w, ch = cw * 53.98f / 85.6f, cx = w / 2f, cy = h / 2f + shift;
        // A turn narrows the projected half-size by its cosine; at 25° that factor is 0.906.
        float hw = cw / 2 * (float) Math.cos(left), hh = ch / 2 * (float) Math.cos(forward);
        // l shortens the left edge and t narrows the top edge; at 25°, 1 - 0.3 * 0.4226 ≈ 0.873.
        float l = 1 - 0.3f * (float) Math.sin(left), t = 1 - 0.3f * (float) Math.sin(forward);
        // Corners run top-left, top-right, bottom-right, bottom-left; only the two left corners
        // use l, and only the two top corners use t.
        float[] quad = {cx - hw * t, cy - hh * l, cx + hw * t, cy - hh, cx + hw, cy + hh, cx - hw, cy + hh * l};
        Matrix m = new Matrix();
        // Maps the flat card rectangle onto the quad; after concat, everything drawn in card
        // coordinates is warped the same way.
        m.setPolyToPoly(new float[] {0, 0, cw, 0, cw, ch, 0, ch}, 0, quad, 0, 4);
        canvas.concat(m);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(235, 230, 215));
        canvas.drawRect(0, 0, cw, ch, paint);
        // The fixed seed draws the same 500 blocks on every call, so frames differ only in pose
        // and shift.
        Random random = new Random(7);
        for (int i = 0; i < 500; i++) {
            int g = random.nextInt(120);
            paint.setColor(Color.rgb(g, g, g + 40));
            // Positions stay below 0.97 cw and ch - 0.03 cw, and blocks are at most 0.02 cw wide
            // or tall, so every block stays on the card.
            float x = random.nextFloat() * cw * 0.97f, y = random.nextFloat() * (ch - cw * 0.03f);
            canvas.drawRect(x, y, x + cw * (0.005f + 0.015f * random.nextFloat()), y + cw * (0.005f + 0.015f * random.nextFloat()), paint);
        }
        return bmp;
    }
}
