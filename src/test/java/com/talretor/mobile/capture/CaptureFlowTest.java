package com.talretor.mobile.capture;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraMetadata;
import android.view.View;

import com.talretor.mobile.capture.controller.GenuineIDActivity;
import com.talretor.mobile.capture.fragment.CaptureFragment;
import com.talretor.mobile.capture.fragment.CorrectionFragment;
import com.talretor.mobile.capture.fragment.DocumentSizeSelectionFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import zalvofen.genuineid.Controller.TransactionPreviewActivity;
import zalvofen.genuineid.Model.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CaptureFlowTest {
    private static final String[] OFF = {"enable_face_match=false", "enable_nfc_passport=false", "enable_nfc_iddl=false", "enable_video_capture=false"};
    private static final double TD3 = 125 / 88.0, TD1 = 85.6 / 53.98;

    @Before
    public void device() throws Exception {
        CaptureDriver.deviceFacts(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
    }

    /** Tutorial -> capture of one side from frames of the document -> correction -> inspect. */
    private Fragment captureSide(CaptureDriver d, double ratio) {
        d.startFromTutorial();
        CaptureFragment capture = d.await(CaptureFragment.class, 1000);
        Fragment next = d.film(CaptureDriver.scene(capture.getFrameWidth(), capture.getFrameHeight(), ratio), 5000);
        assertTrue(String.valueOf(next), next instanceof CorrectionFragment);
        return next;
    }

    @Test
    public void passportFrontReachesPreview() {
        CaptureDriver d = CaptureDriver.start(OFF);
        d.click(R.id.passportBtn2);
        captureSide(d, TD3);
        GenuineIDActivity activity = (GenuineIDActivity) d.activity;
        Bitmap front = activity.getFrontImage();
        System.out.println("DBG corners " + activity.getULX() + "," + activity.getULY() + " " + activity.getLRX() + "," + activity.getLRY() + " of " + front.getWidth() + "x" + front.getHeight());
        d.click(R.id.inspectBtn);
        Intent started = shadowOf(d.activity).getNextStartedActivity();
        assertEquals(TransactionPreviewActivity.class.getName(), started.getComponent().getClassName());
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
        Intent started = shadowOf(d.activity).getNextStartedActivity();
        assertEquals(TransactionPreviewActivity.class.getName(), started.getComponent().getClassName());
        assertNotNull(Data.frontImage);
        assertNotNull(Data.backImage);
        assertEquals(Arrays.asList("DocumentSizeSelectionFragment", "TutorialDocumentCaptureFragment", "CaptureFragment",
                "CorrectionFragment", "CommandFragment", "TutorialDocumentCaptureBackFragment", "CaptureFragment",
                "CorrectionFragment"), d.screens);
    }

    @Test
    public void noDocumentTimesOutToManualCapture() {
        CaptureDriver d = CaptureDriver.start(OFF);
        d.click(R.id.passportBtn2);
        d.startFromTutorial();
        CaptureFragment capture = d.await(CaptureFragment.class, 1000);
        Bitmap empty = CaptureDriver.scene(capture.getFrameWidth(), capture.getFrameHeight(), 0);
        System.out.println("DBG clock at capture " + android.os.SystemClock.uptimeMillis());
        assertNull(d.film(empty, 14000));
        System.out.println("DBG 14s dialog " + android.os.SystemClock.uptimeMillis() + " " + (ShadowDialog.getLatestDialog() != null ? shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage() : ""));
        assertNull(d.film(empty, 2000));
        // The first time-out of a side sends the user back to its tutorial.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("DBG 16s dialog " + dialog + " " + dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.settle();
        System.out.println("DBG screens " + d.screens);
        d.startFromTutorial();
        capture = d.await(CaptureFragment.class, 1000);
        assertNull(d.film(empty, 15500));
        assertEquals(View.VISIBLE, d.view(R.id.manual_capture).getVisibility());
        d.click(R.id.manual_capture_ok);
        d.click(R.id.takePhotoBtn);
        assertTrue(d.film(empty, 3000) instanceof CorrectionFragment);
        System.out.println("DBG screens " + d.screens);
    }
}
