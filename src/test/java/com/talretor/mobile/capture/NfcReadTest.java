/*
 * Robolectric tests of the NFC step of a passport capture, run against an emulated adapter and a
 * StandInChip. Each test reaches the NFC screen, either through a real front capture or by setting
 * the MRZ fields and calling switchAfterCorrection, and then walks the NFC tutorial. It taps a
 * chip, or lets the time-out pass, and checks the screen's icons and dialogs. Finally it checks
 * which activity starts next and the static fields left in Data. The shared adapter field lets
 * each test check whether reader mode was switched off.
 */
package com.talretor.mobile.capture;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.camera2.CameraMetadata;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.TextView;

import com.talretor.genuineidmobilemrz.mrzreader.MRZProcessor;
import com.talretor.mobile.capture.controller.GenuineIDActivity;
import com.talretor.mobile.capture.fragment.NFCFragment;
import com.talretor.mobile.capture.fragment.tutorial.TutorialNFCFragment;
import com.talretor.mobile.capture.nativecode.DocFinder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import standin.nfc.StandInChip;
import zalvofen.genuineid.Controller.TransactionPreviewActivity;
import zalvofen.genuineid.Model.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NfcReadTest {
    /**
     * Its second line holds document number L898902C3, birth date 740812 and expiry 120415, the
     * values atNfcStep sets.
     */
    private static final String[] MRZ = {"P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<", "L898902C36UTO7408122F1204159ZE184226B<<<<<10"};
    /** A printed TD3 MRZ as the capture reads it (no long filler runs in the name line), valid until 2031. */
    private static final String[] TD3 = {"P<NLDHALVORSENBRANDT<<KRISTOFFER<AUGUST<LEIF", "K4T7N2R859NLD8802211M3107302Q9A3B7C1D2<<<<40"};
    /**
     * With face match and video off and NFC for passports on, the passport front leads straight to
     * the NFC tutorial.
     */
    private static final String[] SETTINGS = {"enable_face_match=false", "enable_nfc_passport=true", "enable_video_capture=false"};

    private NfcAdapter adapter;

    @Before
    public void device() throws Exception {
        CaptureDriver.deviceFacts(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        // The NFC feature must be declared before getDefaultAdapter, which returns null on a
        // device without it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        shadowOf(adapter).setEnabled(true);
    }

    /** The passport's chip: its MRZ and a 90 x 120 JPEG face, bright on the left half. */
    private static StandInChip chip(String... mrz) throws Exception {
        // The right half stays dark grey (red 68) and the left half gets skin tone (red 230), so
        // the read face can be checked for orientation after the JPEG round trip.
        Bitmap face = Bitmap.createBitmap(90, 120, Bitmap.Config.ARGB_8888);
        face.eraseColor(Color.DKGRAY);
        Canvas canvas = new Canvas(face);
        canvas.clipRect(0, 0, 45, 120);
        canvas.drawColor(Color.rgb(230, 200, 170));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        face.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The two MRZ lines are joined with a newline, the form Data.mrz is compared against after
        // a read.
        return new StandInChip(mrz[0] + "\n" + mrz[1], jpeg.toByteArray(), 90, 120);
    }

    /** The chip held to the phone: the tag thread runs the read, the screen follows. */
    private static void tap(CaptureDriver d, final StandInChip chip) {
        final GenuineIDActivity activity = (GenuineIDActivity) d.activity;
        // readChip runs on its own thread, as on a real tag thread, so any work the activity posts
        // to the main looper runs during settle.
        new Thread(new Runnable() {
            @Override
            public void run() {
                activity.readChip(chip);
            }
        }).start();
        d.settle();
    }

    /**
     * The NFC screen of a passport capture: the passport chosen, no MRZ image to read again, the MRZ data set as the MRZ step
     * sets it, the corrected front accepted, the NFC tutorial started.
     */
    private CaptureDriver atNfcStep(String documentNumber) {
        // The static is cleared so the NFC step has no MRZ image from an earlier test to read
        // again.
        DocFinder.mrzImage = null;
        CaptureDriver d = CaptureDriver.start(SETTINGS);
        d.click(R.id.passportBtn2);
        GenuineIDActivity activity = (GenuineIDActivity) d.activity;
        // Only the document number varies between tests; with the dates fixed, a number other than
        // the chip's L898902C3 gives wrong access keys.
        activity.setDocumentNumber(documentNumber);
        activity.setDateOfBirth("740812");
        activity.setDateOfExpiry("120415");
        // This moves on as the correction screen would, which here leads to the NFC tutorial.
        activity.switchAfterCorrection();
        return nfcStep(d);
    }

    /** From the NFC tutorial on to the NFC screen, the reader waiting for the chip. */
    private CaptureDriver nfcStep(CaptureDriver d) {
        assertNotNull(d.await(TutorialNFCFragment.class, 1000));
        d.startFromTutorial();
        assertNotNull(d.await(NFCFragment.class, 1000));
        // Reader mode on means the screen is waiting for a tag; the success and time-out tests
        // check that it is off afterwards.
        assertTrue(shadowOf(adapter).isInReaderMode());
        return d;
    }

    private static String icon(CaptureDriver d, int id) {
        return ((TextView) d.view(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void assertPreview(CaptureDriver d) {
        Intent started = shadowOf(d.activity).getNextStartedActivity();
        assertEquals(TransactionPreviewActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void passportChipReadReachesPreviewWithFaceAndVerification() throws Exception {
        CaptureDriver d = CaptureDriver.start(SETTINGS);
        d.click(R.id.passportBtn2);
        d.captureAndInspect(125 / 88.0, 14000, TD3);
        nfcStep(d);
        // The icons show the fields from TD3's second line: characters 0 to 8 give K4T7N2R85, then
        // birth 880221 and expiry 310730.
        assertEquals("K4T7N2R85 880221 310730", icon(d, R.id.nfc_documentnumber) + " " + icon(d, R.id.nfc_dateofbirth)
                + " " + icon(d, R.id.nfc_dateofexpiry));
        assertEquals(View.GONE, d.view(R.id.progressBarHolder).getVisibility());
        tap(d, chip(TD3));
        String check = d.activity.getString(R.string.fa_icon_check);
        assertEquals(check, icon(d, R.id.nfc_verificationicon));
        assertEquals(View.VISIBLE, d.view(R.id.nfc_inspect_btn).getVisibility());
        assertFalse(shadowOf(adapter).isInReaderMode());

        d.click(R.id.nfc_inspect_btn);
        assertPreview(d);
        assertEquals(90, Data.rfidFaceImage.getWidth());
        assertEquals(120, Data.rfidFaceImage.getHeight());
        // Pixel (10, 60) lies in the skin half and (80, 60) in the grey half, so the chip's face
        // reached Data unmirrored.
        assertTrue(Color.red(Data.rfidFaceImage.getPixel(10, 60)) > 200 && Color.red(Data.rfidFaceImage.getPixel(80, 60)) < 100);
        assertTrue(Data.verification);
        assertEquals("K4T7N2R85", Data.documentNumber);
        assertEquals(TD3[0] + "\n" + TD3[1], Data.mrz);
    }

    @Test
    public void wrongMrzDataFailsAccessControlAndThirdErrorGoesOnWithoutNfc() throws Exception {
        CaptureDriver d = atNfcStep("L898903C3");
        StandInChip chip = chip(MRZ);
        String times = d.activity.getString(R.string.fa_icon_times);
        // Every failed tap shows the cross on access control, but the dialog appears only on the
        // third failure.
        for (int i = 1; i <= 3; i++) {
            tap(d, chip);
            assertEquals(times, icon(d, R.id.nfc_accesscontrolicon));
            assertEquals(i == 3, dialog() != null && dialog().isShowing());
        }
        assertEquals(d.activity.getString(R.string.nfc_fail), shadowOf(dialog()).getMessage().toString());
        // The positive button goes on without NFC, so the preview opens with no chip face and no
        // verification.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.settle();
        assertPreview(d);
        assertNull(Data.rfidFaceImage);
        assertFalse(Data.verification);
    }

    @Test
    public void chipWhoseMrzDiffersFromTheOneReadFailsPersonalInformation() throws Exception {
        CaptureDriver d = atNfcStep("L898902C3");
        MRZProcessor printed = new MRZProcessor();
        printed.setMRZ(MRZ[0].replace("ERIKSSON<", "ANDERSSON") + "\n" + MRZ[1]);
        printed.extractDataAndRects();
        // A time-out of 0 just fetches the NFC fragment on screen; the printed MRZ is handed to it
        // as the MRZ step would.
        d.await(NFCFragment.class, 0).MRZProcessingDone(printed);
        d.settle();
        tap(d, chip(MRZ));
        // Access control passes, since the number and dates match the chip; only the name
        // comparison fails, and the face icon stays hidden.
        assertEquals(d.activity.getString(R.string.fa_icon_check), icon(d, R.id.nfc_accesscontrolicon));
        assertEquals(d.activity.getString(R.string.fa_icon_times), icon(d, R.id.nfc_personalinformationicon));
        assertEquals(View.GONE, d.view(R.id.nfc_faceimageicon).getVisibility());
    }

    @Test
    public void noChipBeforeTimeOutOffersSkip() throws Exception {
        CaptureDriver d = atNfcStep("L898902C3");
        // Idling the main looper for exactly the activity's NFC time-out fires it with no chip
        // tapped.
        ShadowLooper.idleMainLooper(((GenuineIDActivity) d.activity).getNfcTimeOut(), TimeUnit.MILLISECONDS);
        assertFalse(shadowOf(adapter).isInReaderMode());
        assertEquals(d.activity.getString(R.string.nfc_skip), shadowOf(dialog()).getMessage().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.settle();
        assertPreview(d);
        assertNull(Data.rfidFaceImage);
    }
}
