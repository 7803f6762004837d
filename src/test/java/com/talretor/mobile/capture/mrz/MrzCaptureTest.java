package com.talretor.mobile.capture.mrz;

import android.app.Activity;
import android.content.Intent;
import android.hardware.camera2.CameraMetadata;
import android.widget.TextView;

import com.talretor.mobile.capture.CaptureDriver;
import com.talretor.mobile.capture.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import zalvofen.genuineid.Controller.TransactionPreviewActivity;
import zalvofen.genuineid.Model.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The MRZ read in the capture: frames carry a drawn MRZ (check digits as ICAO 9303 computes them).
 * The host has no NFC adapter, and the capture is allowed without NFC.
 */
@RunWith(RobolectricTestRunner.class)
public class MrzCaptureTest {
    private static final String[] TD3 = {"P<UTOVANDERSTEENHOVEN<<MARIA<CHRISTINA<ELISA", "L898902C36UTO7408122F3404159ZE184226B<<<<<16"};
    private static final String[] TD1 = {"I<UTOD2314589071234567890<<<<<", "7408122F3404159UTOABC12345<<<3", "VANDERSTEENHOVEN<<MARIA<CHRIST"};

    @Before
    public void device() throws Exception {
        CaptureDriver.deviceFacts(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
    }

    /** An ID card capture with NFC for ID/DL: its front, which has no MRZ, captured without; then on to its back. */
    private static CaptureDriver idCardAtBack() {
        CaptureDriver d = CaptureDriver.start("enable_face_match=false", "enable_nfc_iddl=true", "enable_video_capture=false");
        d.click(R.id.idCardBtn2);
        d.captureAndInspect(85.6 / 53.98, 5000);
        d.click(R.id.commandTextView);
        return d;
    }

    private static Activity preview(CaptureDriver d) {
        Intent started = shadowOf(d.activity).getNextStartedActivity();
        assertEquals(TransactionPreviewActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(TransactionPreviewActivity.class, started).setup().get();
    }

    @Test
    public void passportMrzReachesDataAndPreview() throws Exception {
        CaptureDriver d = CaptureDriver.start("enable_face_match=false", "enable_nfc_passport=true", "enable_video_capture=false");
        d.click(R.id.passportBtn2);
        d.captureAndInspect(125 / 88.0, 8000, TD3);
        assertEquals("L898902C3", Data.documentNumber);
        assertEquals("740812", Data.dateOfBirth);
        assertEquals("340415", Data.dateOfExpiry);
        JSONObject payload = new JSONObject(Data.payload);
        assertTrue(payload.getBoolean("checksumDocumentNumber") && payload.getBoolean("checksumDateOfBirth")
                && payload.getBoolean("checksumDateOfExpiry"));
        Activity preview = preview(d);
        assertEquals("L898902C3", ((TextView) preview.findViewById(R.id.documentnumber_view)).getText().toString());
        assertEquals("340415", ((TextView) preview.findViewById(R.id.dateofexpiry_view)).getText().toString());
    }

    /** The ID card's MRZ is on its back; its front has none and is captured without. */
    @Test
    public void idCardBackMrzIsReadWithNfcIdDl() throws Exception {
        CaptureDriver d = idCardAtBack();
        d.captureAndInspect(85.6 / 53.98, 8000, TD1);
        assertEquals("D23145890", Data.documentNumber);
        assertEquals("740812", Data.dateOfBirth);
        assertEquals("340415", Data.dateOfExpiry);
    }

    /** The capture tries the MRZ again frame after frame, then takes the side without it. */
    @Test
    public void wrongCheckDigitIsReportedAsFailing() throws Exception {
        CaptureDriver d = idCardAtBack();
        // Check digit of the document number 8 instead of 7.
        d.captureAndInspect(85.6 / 53.98, 14000, TD1[0].replace("D231458907", "D231458908"), TD1[1], TD1[2]);
        JSONObject payload = new JSONObject(Data.payload);
        assertEquals("", Data.documentNumber);
        assertTrue(!payload.getBoolean("checksumDocumentNumber") && payload.getBoolean("checksumDateOfBirth"));
    }
}
