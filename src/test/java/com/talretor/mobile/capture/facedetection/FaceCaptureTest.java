package com.talretor.mobile.capture.facedetection;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.camera2.CameraMetadata;
import android.view.View;
import android.widget.TextView;

import com.talretor.mobile.capture.CaptureDriver;
import com.talretor.mobile.capture.R;
import com.talretor.mobile.capture.configuration.DocumentType;
import com.talretor.mobile.capture.controller.GenuineIDActivity;
import com.talretor.mobile.capture.fragment.tutorial.TutorialDocumentCaptureFragment;
import com.talretor.mobile.capture.fragment.tutorial.TutorialFaceCaptureFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import zalvofen.genuineid.Controller.TransactionPreviewActivity;
import zalvofen.genuineid.Model.Data;

import static com.talretor.mobile.capture.facedetection.FaceFrames.Look.CLOSED;
import static com.talretor.mobile.capture.facedetection.FaceFrames.Look.GONE;
import static com.talretor.mobile.capture.facedetection.FaceFrames.Look.OPEN;
import static com.talretor.mobile.capture.facedetection.FaceFrames.Look.OTHER;
import static com.talretor.mobile.capture.facedetection.FaceFrames.Look.SMILE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The face step of the capture (face capture on), after a passport front (the job through the
 * document capture, the branches from the front's data on): the front camera films FaceFrames'
 * drawn face, which shows what the screen asks for (blink or smile, in the order the code picks at
 * random).
 */
@RunWith(RobolectricTestRunner.class)
public class FaceCaptureTest {
    private static final String[] SETTINGS = {"enable_face_match=true", "enable_nfc_passport=false", "enable_nfc_iddl=false", "enable_video_capture=false"};

    private CaptureDriver d;
    private GenuineIDFaceBaseFragment face;

    @Before
    public void device() throws Exception {
        CaptureDriver.deviceFacts(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        d = CaptureDriver.start(SETTINGS);
    }

    /** Job: passport front, then a face, a blink and a smile as asked: the face image goes to Data and the preview shows it. */
    @Test
    public void faceWithLivenessGoesToDataAndPreview() throws JSONException {
        d.click(R.id.passportBtn2);
        assertNotNull(d.await(TutorialDocumentCaptureFragment.class, 1000));
        d.captureAndInspect(125 / 88.0, 5000);
        startFace();
        findFace();
        for (int i = 0; i < 20 && !d.activity.isFinishing(); i++) {
            if (asks(GenuineIDFaceBaseFragment.State.DETECT_BLINK_1, GenuineIDFaceBaseFragment.State.DETECT_BLINK_2)) {
                show(CLOSED);
                show(OPEN);
            } else {
                show(asks(GenuineIDFaceBaseFragment.State.DETECT_SMILE_1, GenuineIDFaceBaseFragment.State.DETECT_SMILE_2) ? SMILE : OPEN);
            }
        }

        assertEquals(TransactionPreviewActivity.class.getName(), shadowOf(d.activity).getNextStartedActivity().getComponent().getClassName());
        GenuineIDActivity activity = (GenuineIDActivity) d.activity;
        assertSame(activity.getFaceImage(), Data.faceImage);
        // the face found, cropped with a margin: skin (reddish) in the middle, background (bluish) at a corner
        int middle = Data.faceImage.getPixel(Data.faceImage.getWidth() / 2, Data.faceImage.getHeight() / 2), corner = Data.faceImage.getPixel(0, 0);
        assertTrue(Color.red(middle) > Color.blue(middle) + 40 && Color.blue(corner) > Color.red(corner) + 15);
        assertTrue(Data.faceImage.getWidth() < face.getPreviewHeight() / 2);
        assertFalse(activity.getBlinkImages().isEmpty() || activity.getSmileImages().isEmpty());
        JSONArray runs = activity.getResultRuns();
        assertEquals(1, runs.length());
        for (String check : new String[] {"iso", "tracking", "blink", "smile"}) {
            assertEquals(check, "SUCCESS", runs.getJSONObject(0).getJSONObject(check).getString("state"));
        }
        TransactionPreviewActivity preview = Robolectric.buildActivity(TransactionPreviewActivity.class).setup().get();
        assertEquals(View.VISIBLE, preview.findViewById(zalvofen.genuineid.R.id.img_face).getVisibility());
    }

    /** The face leaves the frame: the face-lost screen; on the last attempt someone else takes its place: doAfterFail. */
    @Test
    public void faceLostOffersRepeatAndOtherFaceEndsCapture() throws JSONException {
        skipToFace();
        startFace();
        findFace();
        show(GONE);
        assertEquals(View.VISIBLE, d.view(R.id.tutorialScreen).getVisibility());
        assertEquals(d.activity.getString(R.string.faceoverlay_errorTrackingScreen), ((TextView) d.view(R.id.tutorialText)).getText().toString());
        d.click(R.id.tutorialBtn);

        startFace();
        findFace();
        show(OTHER);
        assertTrue(d.activity.isFinishing());
        assertNull(shadowOf(d.activity).getNextStartedActivity());
        JSONArray runs = ((GenuineIDActivity) d.activity).getResultRuns();
        assertEquals(2, runs.length());
        assertEquals("FAILED", runs.getJSONObject(1).getJSONObject("tracking").getString("state"));
    }

    /** The face gone during the smile check: that frame is the smile's, the blink's stays as it was. */
    @Test
    public void faceGoneDuringSmileCheckReportsToTheSmile() {
        skipToFace();
        startFace();
        findFace();
        for (int i = 0; i < 20 && !asks(GenuineIDFaceBaseFragment.State.DETECT_SMILE_1, GenuineIDFaceBaseFragment.State.DETECT_SMILE_2); i++) {
            if (asks(GenuineIDFaceBaseFragment.State.DETECT_BLINK_1)) {
                show(CLOSED);
            }
            show(OPEN);
        }
        GenuineIDActivity activity = (GenuineIDActivity) d.activity;
        Bitmap blink = activity.getBlinkImage(), smile = activity.getSmileImage();
        show(GONE);
        assertSame(blink, activity.getBlinkImage());
        assertNotSame(smile, activity.getSmileImage());
    }

    /** No blink and no smile within the time the code allows, in both attempts: a repeat, then doAfterFail. */
    @Test
    public void noLivenessInBothAttemptsEndsCapture() throws JSONException {
        skipToFace();
        startFace();
        stare();
        assertEquals(View.VISIBLE, d.view(R.id.tutorialScreen).getVisibility());
        d.click(R.id.tutorialBtn);

        startFace();
        stare();
        assertTrue(d.activity.isFinishing());
        assertNull(shadowOf(d.activity).getNextStartedActivity());
        JSONArray runs = ((GenuineIDActivity) d.activity).getResultRuns();
        assertEquals(2, runs.length());
        for (int i = 0; i < 2; i++) {
            assertEquals("FAILED", runs.getJSONObject(i).getJSONObject("blink").getString("state"));
            assertEquals("FAILED", runs.getJSONObject(i).getJSONObject("smile").getString("state"));
        }
    }

    /** The front as its capture leaves it, then on as after its correction screen. */
    private void skipToFace() {
        GenuineIDActivity activity = (GenuineIDActivity) d.activity;
        activity.setDocumentType(DocumentType.TD3);
        activity.setFrontImage(CaptureDriver.scene(440, 310, 125 / 88.0));
        activity.switchAfterCorrection();
    }

    /** The face tutorial, then the face screen with the front camera. */
    private void startFace() {
        assertNotNull(d.await(TutorialFaceCaptureFragment.class, 1000));
        d.startFromTutorial();
        face = d.await(GenuineIDFaceBaseFragment.class, 1000);
        assertNotNull(face);
    }

    /** Shows the face until the screen asks for a blink or a smile. */
    private void findFace() {
        for (int i = 0; i < 10 && !asks(GenuineIDFaceBaseFragment.State.DETECT_BLINK_1, GenuineIDFaceBaseFragment.State.DETECT_SMILE_1); i++) {
            show(OPEN);
        }
        assertTrue(String.valueOf(face._state), asks(GenuineIDFaceBaseFragment.State.DETECT_BLINK_1, GenuineIDFaceBaseFragment.State.DETECT_SMILE_1));
    }

    /** Shows the face, unmoved, a frame every 4 s, until the retry screen or the end of the capture. */
    private void stare() {
        findFace();
        for (int i = 0; i < 15 && d.view(R.id.tutorialScreen).getVisibility() != View.VISIBLE && !d.activity.isFinishing(); i++) {
            show(OPEN);
            d.idle(4000);
        }
    }

    private boolean asks(GenuineIDFaceBaseFragment.State... states) {
        for (GenuineIDFaceBaseFragment.State state : states) {
            if (face._state == state) {
                return true;
            }
        }
        return false;
    }

    /** One front-camera frame of the look, then a frame time passes. */
    private void show(FaceFrames.Look look) {
        shadowOf(d.camera()).invokePreviewCallback(FaceFrames.frame(face.getPreviewWidth(), face.getPreviewHeight(), look));
        d.idle(CaptureDriver.FRAME_MS);
    }
}
