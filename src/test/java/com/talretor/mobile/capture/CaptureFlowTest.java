package com.talretor.mobile.capture;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.camera2.CameraMetadata;
import android.os.Environment;
import android.view.View;

import com.talretor.mobile.capture.configuration.DocumentPage;
import com.talretor.mobile.capture.controller.GenuineIDActivity;
import com.talretor.mobile.capture.fragment.CaptureFragment;
import com.talretor.mobile.capture.fragment.CommandFragment;
import com.talretor.mobile.capture.fragment.CorrectionFragment;
import com.talretor.mobile.capture.fragment.tutorial.TutorialDocumentCaptureBackFragment;
import com.talretor.mobile.capture.helper.GenuineIDDocumentUIAbstraction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;

import zalvofen.genuineid.Controller.TransactionPreviewActivity;
import zalvofen.genuineid.Model.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The document capture with face, NFC and video off, from camera frames of a drawn document. */
@RunWith(RobolectricTestRunner.class)
public class CaptureFlowTest {
    private static final String[] OFF = {"enable_face_match=false", "enable_nfc_passport=false", "enable_nfc_iddl=false", "enable_video_capture=false"};
    private static final double TD3 = 125 / 88.0, TD1 = 85.6 / 53.98;

    @Before
    public void device() throws Exception {
        CaptureDriver.deviceFacts(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
    }

    /** Tutorial, then capture from frames of the document (ratio 0: none) until the correction screen. */
    private static CaptureFragment capture(CaptureDriver d) {
        d.startFromTutorial();
        return d.await(CaptureFragment.class, 1000);
    }

    /** Returns the camera the capture had open. */
    private static Camera captureSide(CaptureDriver d, double ratio) {
        CaptureFragment capture = capture(d);
        Camera camera = d.camera();
        assertTrue(d.film(CaptureDriver.scene(capture.getFrameWidth(), capture.getFrameHeight(), ratio), 5000) instanceof CorrectionFragment);
        return camera;
    }

    private static void assertPreviewStarted(CaptureDriver d) {
        assertEquals(TransactionPreviewActivity.class.getName(), shadowOf(d.activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void passportFrontReachesPreview() {
        CaptureDriver d = CaptureDriver.start(OFF);
        d.click(R.id.passportBtn2);
        assertTrue(shadowOf(captureSide(d, TD3)).isReleased());
        // The corners found lie on the document, which fills 90 % of the guide both ways.
        GenuineIDActivity activity = (GenuineIDActivity) d.activity;
        Bitmap front = activity.getFrontImage();
        assertEquals(0.05, activity.getULX() / (double) front.getWidth(), 0.02);
        assertEquals(0.05, activity.getULY() / (double) front.getHeight(), 0.02);
        assertEquals(0.95, activity.getLRX() / (double) front.getWidth(), 0.02);
        assertEquals(0.95, activity.getLRY() / (double) front.getHeight(), 0.02);
        d.click(R.id.inspectBtn);
        assertPreviewStarted(d);
        assertEquals(front, Data.frontImage);
        assertNull(Data.backImage);
        assertEquals(Arrays.asList("DocumentSizeSelectionFragment", "TutorialDocumentCaptureFragment", "CaptureFragment",
                "CorrectionFragment"), d.screens);
    }

    @Test
    public void idCardFrontAndBackReachPreview() {
        CaptureDriver d = CaptureDriver.start(OFF);
        d.click(R.id.idCardBtn2);
        captureSide(d, TD1);
        d.click(R.id.inspectBtn);
        d.click(R.id.commandTextView);
        captureSide(d, TD1);
        d.click(R.id.inspectBtn);
        assertPreviewStarted(d);
        assertNotNull(Data.frontImage);
        assertNotNull(Data.backImage);
        assertEquals(Arrays.asList("DocumentSizeSelectionFragment", "TutorialDocumentCaptureFragment", "CaptureFragment",
                "CorrectionFragment", "CommandFragment", "TutorialDocumentCaptureBackFragment", "CaptureFragment",
                "CorrectionFragment"), d.screens);
    }

    /** Leaving the app on the back side's command screen: it waits there and moves on only once the user is back. */
    @Test
    public void commandScreenWaitsWhileAppIsLeft() {
        CaptureDriver d = CaptureDriver.start(OFF);
        d.click(R.id.idCardBtn2);
        captureSide(d, TD1);
        d.click(R.id.inspectBtn);
        assertTrue(d.screen() instanceof CommandFragment);
        d.controller.pause().stop();
        d.idle(6000);
        assertTrue(d.screen() instanceof CommandFragment);
        d.controller.restart().resume();
        assertNotNull(d.await(TutorialDocumentCaptureBackFragment.class, 5000));
    }

    /** The asset folders go to the app's own files also when external storage is not mounted. */
    @Test
    public void resourcesCopiedWithoutExternalStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        CaptureDriver d = CaptureDriver.start(OFF);
        assertTrue(new File(d.activity.getFilesDir(), "Models/isoDNN.tflite").isFile());
    }

    /** The front page's guide: line 1 runs across the middle from 4/9 to 8/9 of the document width. */
    @Test
    public void frontGuideLineSpansItsPartOfTheWidth() {
        GenuineIDDocumentUIAbstraction guide = new GenuineIDDocumentUIAbstraction();
        guide.setPage(DocumentPage.FRONT);
        guide.setURX(900);
        guide.setLRX(900);
        guide.setLLY(540);
        guide.setLRY(540);
        guide.configureOverlay();
        assertEquals(400, guide.getLine1X1());
        assertEquals(800, guide.getLine1X2());
        assertEquals(270, guide.getLine1Y1());
    }

    @Test
    public void noDocumentTimesOutToTutorialThenManualCapture() {
        CaptureDriver d = CaptureDriver.start(OFF);
        d.click(R.id.passportBtn2);
        CaptureFragment capture = capture(d);
        Bitmap empty = CaptureDriver.scene(capture.getFrameWidth(), capture.getFrameHeight(), 0);
        assertNull(d.film(empty, 12000));
        assertNull(ShadowDialog.getLatestDialog());
        // The first time-out (15 s) of a side sends the user back to its tutorial.
        assertNull(d.film(empty, 4000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.settle();
        // The next one offers the manual capture.
        capture(d);
        assertNull(d.film(empty, 16000));
        assertEquals(View.VISIBLE, d.view(R.id.manual_capture).getVisibility());
        d.click(R.id.manual_capture_ok);
        d.click(R.id.takePhotoBtn);
        assertTrue(d.film(empty, 3000) instanceof CorrectionFragment);
        assertEquals(Arrays.asList("DocumentSizeSelectionFragment", "TutorialDocumentCaptureFragment", "CaptureFragment",
                "TutorialDocumentCaptureFragment", "CaptureFragment", "CorrectionFragment"), d.screens);
    }
}
