package com.talretor.mobile.capture.controller;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.widget.Button;

import com.googlecode.tesseract.android.TessBaseAPI;
import com.talretor.genuineidmobilecore.utils.ImageUtils;
import com.talretor.mobile.capture.R;
import com.talretor.mobile.capture.configuration.CaptureMethod;
import com.talretor.mobile.capture.configuration.CaptureSide;
import com.talretor.mobile.capture.configuration.Config;
import com.talretor.mobile.capture.configuration.DeviceSupport;
import com.talretor.mobile.capture.configuration.DocumentType;
import com.talretor.mobile.capture.databinding.ActivityCaptureFinalBinding;
import com.talretor.mobile.capture.fragment.CaptureFragment;
import com.talretor.mobile.capture.fragment.CommandFragment;
import com.talretor.mobile.capture.fragment.CorrectionFragment;
import com.talretor.mobile.capture.fragment.DocumentSizeSelectionFragment;
import com.talretor.mobile.capture.fragment.FaceFragment;
import com.talretor.mobile.capture.fragment.NFCFragment;
import com.talretor.mobile.capture.fragment.TutorialFragment;
import com.talretor.mobile.capture.fragment.VideoFragment;
import com.talretor.mobile.capture.fragment.tutorial.TutorialDocumentCaptureBackFragment;
import com.talretor.mobile.capture.fragment.tutorial.TutorialDocumentCaptureFragment;
import com.talretor.mobile.capture.fragment.tutorial.TutorialFaceCaptureFragment;
import com.talretor.mobile.capture.fragment.tutorial.TutorialNFCFragment;
import com.talretor.mobile.capture.helper.GenuineIDHelper;
import com.talretor.mobile.capture.helper.IsoDepCardService;

import net.sf.scuba.smartcards.CardFileInputStream;
import net.sf.scuba.smartcards.CardService;

import org.jmrtd.AccessKeySpec;
import org.jmrtd.BACKey;
import org.jmrtd.PassportService;
import org.jmrtd.Util;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hosts the document capture. The screens are framework fragments shown one after the other in
 * masterLayout, each on the back stack: document type, front tutorial, capture, correction, for
 * front-and-back documents command, back tutorial, capture and correction, then NFC, face and video
 * where they apply, and finally the collected data goes to doAfterDocumentFound.
 *
 * Subclasses configure the capture with the setters after super.onCreate, receive the result in
 * the doAfter methods, and may override the render and theme methods.
 */
public class GenuineIDActivity extends Activity {
    public static String TAG = "GenuineIDActivity";

    private ActivityCaptureFinalBinding _binding = null;

    /**
     * True between onResume and onPause.
     */
    private boolean _active = false;

    // Settings
    /**
     * Milliseconds before the capture offers a manual photo; -1 means no timeout.
     */
    private int _takePhotoTimeOut = -1;
    private boolean _enableFaceDetection = false;
    private boolean _enableLight = false;
    private boolean _enableNFCPassport = false;
    private boolean _enableNFCIDDL = false;
    private boolean _enableAllowWithoutNFC = false;
    private boolean _enableVideoCapture = false;

    /**
     * Milliseconds the NFC screen waits for a chip before it offers skipping.
     */
    private int _nfcTimeOut = 15000;

    // Document
    private DocumentType _documentType = DocumentType.UNKNOWN;
    private CaptureMethod _captureMethod = CaptureMethod.FRONT_ONLY;
    private CaptureSide _captureSide = CaptureSide.FRONT;

    /**
     * Each side sends the user back to its tutorial once on a capture timeout; the capture clears
     * the flag when it does so.
     */
    private boolean _forceDocumentTutorial = true;
    private boolean _forceDocumentTutorialBack = true;

    /**
     * Values collected for one side of the document.
     */
    private static class SideData {
        Bitmap image = null;
        Bitmap originalImage = null;
        Bitmap flashImage = null;
        Bitmap experimentalImage = null;
        String sensorResolution = "";
        String automaticCapture = "";
        String sharpnessValue = "";
        // UL x, UL y, UR x, UR y, LR x, LR y, LL x, LL y
        String[] frame = {"", "", "", "", "", "", "", ""};
        String[] mrzFrame = {"", "", "", "", "", "", "", ""};
        String originalFrame = "";
        int originalFrameWidth = 0;
        int originalFrameHeight = 0;

        JSONObject toJSON(DocumentType documentType, CaptureSide side) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("documentType", documentType.name());
            json.put("side", side.name());
            json.put("sensorResolution", sensorResolution);
            json.put("automaticCapture", automaticCapture);
            json.put("sharpnessValue", sharpnessValue);
            json.put("frame", corners(frame));
            json.put("mrzFrame", corners(mrzFrame));
            json.put("originalFrame", originalFrame);
            json.put("originalFrameWidth", originalFrameWidth);
            json.put("originalFrameHeight", originalFrameHeight);
            return json;
        }

        private static JSONObject corners(String[] c) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("ulx", c[0]);
            json.put("uly", c[1]);
            json.put("urx", c[2]);
            json.put("ury", c[3]);
            json.put("lrx", c[4]);
            json.put("lry", c[5]);
            json.put("llx", c[6]);
            json.put("lly", c[7]);
            return json;
        }
    }

    private SideData _front = new SideData();
    private SideData _back = new SideData();

    /**
     * Corners of the document in the image of the side captured last, in image pixels.
     */
    private int _ulx, _uly, _urx, _ury, _lrx, _lry, _llx, _lly;

    // MRZ
    private String _dlMrz = "";
    private List<String> _ocrMrz = new ArrayList<String>();
    private String _documentNumber = "";
    private String _dateOfBirth = "";
    private String _dateOfExpiry = "";
    private ArrayList<String> _documentNumbers = new ArrayList<String>();
    private ArrayList<String> _datesOfBirth = new ArrayList<String>();
    private ArrayList<String> _datesOfExpiry = new ArrayList<String>();
    private boolean _checksumDocumentNumber = false;
    private boolean _checksumDateOfBirth = false;
    private boolean _checksumDateOfExpiry = false;
    private boolean _checksumOverall = false;

    // NFC
    private boolean _canceled = false;
    private boolean _nfcTimedOut = false;
    public boolean _nfcDone = false;
    /**
     * Face image and passive authentication result of the chip, filled by the chip read.
     */
    private Bitmap _rfidFaceImage = null;
    private boolean _verification = false;
    /**
     * The NFC screen shown last; the chip read reports its steps to it.
     */
    private NFCFragment _nfcFragment = null;

    // Face
    private Bitmap _faceImage = null;
    private String _encodedFaceImage = "";
    private ArrayList<Bitmap> _blinkImages = new ArrayList<Bitmap>();
    private ArrayList<Bitmap> _smileImages = new ArrayList<Bitmap>();
    private Bitmap _blinkImage = null;
    private Bitmap _smileImage = null;
    private boolean _blinkSuccess = false;
    private boolean _smileSuccess = false;
    private JSONArray _resultRuns = new JSONArray();
    private int _faceRuns = 1;

    // Video
    private boolean _videoDone = false;

    private TessBaseAPI _api = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _binding = ActivityCaptureFinalBinding.inflate(getLayoutInflater());
        setContentView(_binding.getRoot());
        _binding.takePhotoBtn.setVisibility(View.GONE);

        // Fragment views are added to masterLayout after the button, so it is brought back on
        // top whenever the screen changes.
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                _binding.takePhotoBtn.bringToFront();
            }
        });

        // The document finder, face and models read their files from the copied asset folders.
        GenuineIDHelper.configureResources(this);

        // NFC only matters once the document type is known; see switchAfterCorrection.
        DeviceSupport support = isDeviceSupported(this);
        if(support == DeviceSupport.NO_FLASH || support == DeviceSupport.NO_RESOLUTION) {
            doAfterDeviceIsNotSupported(support);
            return;
        }

        if(savedInstanceState == null) {
            switchToFragment(new DocumentSizeSelectionFragment());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        _active = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        _active = false;
    }

    /**
     * Back leaves the current screen for the one before it; on the first screen it calls
     * backPressed.
     */
    @Override
    public void onBackPressed() {
        if(getFragmentManager().getBackStackEntryCount() > 1) {
            getFragmentManager().popBackStack();
        } else {
            backPressed();
        }
    }

    public boolean isActive() {
        return _active;
    }

    /**
     * Inspects the device: NO_FLASH when the camera has no flash, which the capture needs for its
     * flash image; NO_RESOLUTION when the first camera's sensor is smaller than the 1920 x 1080
     * preview the capture asks for; NO_NFC without an NFC adapter; NFC_NOT_ENABLED when NFC is
     * switched off; otherwise OK.
     */
    public static DeviceSupport isDeviceSupported(Context context) {
        if(!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            return DeviceSupport.NO_FLASH;
        }
        if(!hasResolution(context)) {
            return DeviceSupport.NO_RESOLUTION;
        }

        return getNFCSupport(context);
    }

    private static boolean hasResolution(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            Size size = manager.getCameraCharacteristics(manager.getCameraIdList()[0])
                    .get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
            return Math.max(size.getWidth(), size.getHeight()) >= 1920
                    && Math.min(size.getWidth(), size.getHeight()) >= 1080;
        } catch(CameraAccessException e) {
            return false;
        }
    }

    private static DeviceSupport getNFCSupport(Context context) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        if(adapter == null) {
            return DeviceSupport.NO_NFC;
        }
        if(!adapter.isEnabled()) {
            return DeviceSupport.NFC_NOT_ENABLED;
        }
        return DeviceSupport.OK;
    }

    /**
     * Resets everything collected, so that a new capture starts. The settings stay as set.
     */
    public void initialize() {
        _forceDocumentTutorial = true;
        _forceDocumentTutorialBack = true;

        _front = new SideData();
        _back = new SideData();
        _ulx = _uly = _urx = _ury = _lrx = _lry = _llx = _lly = 0;

        _dlMrz = "";
        _ocrMrz = new ArrayList<String>();
        _documentNumber = "";
        _dateOfBirth = "";
        _dateOfExpiry = "";
        _documentNumbers = new ArrayList<String>();
        _datesOfBirth = new ArrayList<String>();
        _datesOfExpiry = new ArrayList<String>();
        _checksumDocumentNumber = false;
        _checksumDateOfBirth = false;
        _checksumDateOfExpiry = false;
        _checksumOverall = false;

        _canceled = false;
        _nfcTimedOut = false;
        _nfcDone = false;
        _rfidFaceImage = null;
        _verification = false;

        _faceImage = null;
        _encodedFaceImage = "";
        _blinkImages = new ArrayList<Bitmap>();
        _smileImages = new ArrayList<Bitmap>();
        _blinkImage = null;
        _smileImage = null;
        _blinkSuccess = false;
        _smileSuccess = false;
        _resultRuns = new JSONArray();
        _faceRuns = 1;

        _videoDone = false;
    }

    // Navigation

    /**
     * Shows the fragment in masterLayout on top of the back stack. Callers may be on any thread.
     */
    private void switchToFragment(final Fragment fragment) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _binding.takePhotoBtn.setVisibility(View.GONE);
                getFragmentManager().beginTransaction()
                        .replace(_binding.masterLayout.getId(), fragment)
                        .addToBackStack(null)
                        .commit();
            }
        });
    }

    /**
     * True when the chip of the chosen document type is to be read: NFC passport for TD3, NFC
     * ID / DL for TD1.
     */
    private boolean isNFCSetForDocument() {
        return (_documentType == DocumentType.TD3 && _enableNFCPassport) || (_documentType == DocumentType.TD1 && _enableNFCIDDL);
    }

    public void switchToDocumentCaptureFrontTutorial() {
        _captureSide = CaptureSide.FRONT;

        TutorialDocumentCaptureFragment fragment = new TutorialDocumentCaptureFragment();
        fragment.setDocumentType(_documentType);
        fragment.setNFCEnabled(isNFCSetForDocument() && getNFCSupport(this) == DeviceSupport.OK);
        switchToFragment(fragment);
    }

    public void switchToDocumentCaptureBackTutorial() {
        _captureSide = CaptureSide.BACK;

        TutorialDocumentCaptureBackFragment fragment = new TutorialDocumentCaptureBackFragment();
        fragment.setDocumentType(_documentType);
        fragment.setNFCEnabled(isNFCSetForDocument() && getNFCSupport(this) == DeviceSupport.OK);
        switchToFragment(fragment);
    }

    public void switchToCapture() {
        CaptureFragment fragment = new CaptureFragment();
        fragment.setDocumentType(_documentType);
        fragment.setCaptureSide(_captureSide);
        switchToFragment(fragment);
    }

    public void switchToCorrection() {
        CorrectionFragment fragment = new CorrectionFragment();
        fragment.setCaptureSide(_captureSide);
        switchToFragment(fragment);
    }

    /**
     * Goes on once the correction screen accepted the side just captured: to the back of a
     * front-and-back document, else to NFC, face capture or the data assembly, whichever applies
     * first. NFC that is switched on for the document but unavailable on the device is skipped
     * when capture without NFC is allowed, and reported otherwise.
     */
    public void switchAfterCorrection() {
        if(_captureMethod == CaptureMethod.FRONT_BACK && _captureSide == CaptureSide.FRONT) {
            CommandFragment fragment = new CommandFragment();
            fragment.setDocumentType(_documentType);
            fragment.setCaptureSide(CaptureSide.BACK);
            switchToFragment(fragment);
            return;
        }

        boolean nfc = isNFCSetForDocument();
        DeviceSupport support = getNFCSupport(this);
        if(nfc && support != DeviceSupport.OK && !_enableAllowWithoutNFC) {
            doAfterDeviceIsNotSupported(support);
        } else if(nfc && support == DeviceSupport.OK) {
            TutorialNFCFragment fragment = new TutorialNFCFragment();
            fragment.setDocumentType(_documentType);
            fragment.setNFCEnabled(true);
            switchToFragment(fragment);
        } else if(_enableFaceDetection) {
            switchToFaceCaptureTutorial();
        } else {
            assembleData();
        }
    }

    /**
     * Shows the NFC screen and waits in reader mode for the chip; each tag found is read by
     * readChip through its IsoDep connection.
     */
    public void switchToNFC() {
        _nfcFragment = new NFCFragment();
        switchToFragment(_nfcFragment);

        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if(adapter != null) {
            adapter.enableReaderMode(this, new NfcAdapter.ReaderCallback() {
                @Override
                public void onTagDiscovered(Tag tag) {
                    IsoDep isoDep = IsoDep.get(tag);
                    if(isoDep != null) {
                        readChip(new IsoDepCardService(isoDep));
                    }
                }
            }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
        }
    }

    /**
     * Reads the document's chip through service on the calling thread and shows each step on the
     * NFC screen: access control (BAC with the MRZ data of the MRZ step), personal information
     * (DG1, which must hold the MRZ that was read), face image (DG2 -> rfidFaceImage) and
     * verification (the SOD's hashes of DG1 and DG2). A failed step shows its error and the
     * next tag starts over; after the last step reading stops and the screen offers to go on.
     */
    public void readChip(CardService service) {
        NFCFragment fragment = _nfcFragment;
        if(_nfcDone || fragment == null || !fragment.isAdded()) {
            return;
        }

        fragment.showAccessControl();
        PassportService passport = new PassportService(service, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
                PassportService.DEFAULT_MAX_BLOCKSIZE, false, true);
        int step = 0;
        try {
            passport.open();
            passport.sendSelectApplet(false);
            passport.doBAC(getAccessKey());

            step = 1;
            fragment.showPersonalInformation();
            byte[] dg1 = readFile(passport, PassportService.EF_DG1);
            if(!isMRZRead(new DG1File(new ByteArrayInputStream(dg1)).getMRZInfo())) {
                throw new IllegalStateException("DG1 differs from the MRZ read");
            }

            step = 2;
            fragment.showFaceImage();
            byte[] dg2 = readFile(passport, PassportService.EF_DG2);
            FaceImageInfo image = new DG2File(new ByteArrayInputStream(dg2)).getFaceInfos().get(0).getFaceImageInfos().get(0);
            Bitmap face = BitmapFactory.decodeStream(image.getImageInputStream());
            if(face == null) {
                throw new IllegalStateException("face image not decoded: " + image.getMimeType());
            }
            _rfidFaceImage = face;

            step = 3;
            fragment.showVerification();
            SODFile sod = new SODFile(new ByteArrayInputStream(readFile(passport, PassportService.EF_SOD)));
            MessageDigest digest = MessageDigest.getInstance(sod.getDigestAlgorithm());
            Map<Integer, byte[]> hashes = sod.getDataGroupHashes();
            _verification = MessageDigest.isEqual(hashes.get(1), digest.digest(dg1))
                    && MessageDigest.isEqual(hashes.get(2), digest.digest(dg2));
            if(!_verification) {
                throw new IllegalStateException("data group hashes differ from the SOD");
            }
        } catch (Exception e) {
            Log.e(TAG, "chip read failed in step " + step + ": " + e);
            passport.close();
            if(step == 0) {
                fragment.showErrorAccessControl();
            } else if(step == 1) {
                fragment.showErrorPersonalInformation();
            } else if(step == 2) {
                fragment.showErrorFaceImage();
            } else {
                fragment.showErrorVerification();
            }
            return;
        }
        passport.close();

        _nfcDone = true;
        disableNFC();
        fragment.showEnd();
    }

    /**
     * The BAC key from document number, date of birth and date of expiry; a driving licence
     * (one-line MRZ) takes as key seed the first 16 bytes of the SHA-1 of MRZ characters 2 to 29,
     * as ISO/IEC 18013-3 basic access protection does.
     */
    private AccessKeySpec getAccessKey() throws GeneralSecurityException {
        if(!_dlMrz.equals("")) {
            final byte[] keySeed = Util.computeKeySeed(_dlMrz.substring(1, 29), "SHA-1", true);
            return new AccessKeySpec() {
                @Override
                public String getAlgorithm() {
                    return "BAC";
                }

                @Override
                public byte[] getKey() {
                    return keySeed;
                }
            };
        }
        return new BACKey(_documentNumber, _dateOfBirth, _dateOfExpiry);
    }

    /**
     * True when the chip's MRZ is the one the MRZ step read: its OCR'd lines where there are
     * any, else document number, date of birth and date of expiry.
     */
    private boolean isMRZRead(MRZInfo mrzInfo) {
        if(!_ocrMrz.isEmpty()) {
            return mrzInfo.toString().replaceAll("\\s", "").equals(TextUtils.join("", _ocrMrz).replaceAll("\\s", ""));
        }
        return mrzInfo.getDocumentNumber().replace("<", "").equals(_documentNumber)
                && mrzInfo.getDateOfBirth().equals(_dateOfBirth)
                && mrzInfo.getDateOfExpiry().equals(_dateOfExpiry);
    }

    private static byte[] readFile(PassportService passport, short fid) throws Exception {
        CardFileInputStream in = passport.getInputStream(fid);
        byte[] bytes = new byte[in.getLength()];
        new DataInputStream(in).readFully(bytes);
        return bytes;
    }

    public void switchToFaceCaptureTutorial() {
        switchToFragment(new TutorialFaceCaptureFragment());
    }

    /**
     * Each face run checks liveness anew.
     */
    public void switchToFaceDetection() {
        _blinkSuccess = false;
        _smileSuccess = false;
        switchToFragment(new FaceFragment());
    }

    /**
     * The video capture screen; once the video is done, it assembles the data.
     */
    public void switchToVideo() {
        switchToFragment(new VideoFragment());
    }

    // Results

    /**
     * Hands the collected capture to doAfterDocumentFound. When video capture is on and has not
     * run yet, its tutorial comes first and the assembly follows the video.
     *
     * jsonF and jsonB hold the values of the front and back ("" without a back), jsonS those of
     * the face capture ("" without it), and payload the MRZ and NFC details.
     */
    public void assembleData() {
        if(_enableVideoCapture && !_videoDone) {
            TutorialFragment fragment = new TutorialFragment();
            fragment.setDocumentType(_documentType);
            switchToFragment(fragment);
            return;
        }

        String jsonF = "";
        String jsonB = "";
        String jsonS = "";
        String payload = "";
        try {
            jsonF = _front.toJSON(_documentType, CaptureSide.FRONT).toString();
            if(_back.image != null) {
                jsonB = _back.toJSON(_documentType, CaptureSide.BACK).toString();
            }
            if(_enableFaceDetection) {
                jsonS = faceJSON(_encodedFaceImage).toString();
            }
            payload = payloadJSON().toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String mrz = _dlMrz;
        if(!_ocrMrz.isEmpty()) {
            mrz = TextUtils.join("\n", _ocrMrz);
        }

        final String fJsonF = jsonF, fJsonB = jsonB, fJsonS = jsonS, fPayload = payload, fMrz = mrz;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doAfterDocumentFound(_front.image, fJsonF, _back.image, fJsonB, _faceImage, fJsonS, fPayload,
                        fMrz, _documentNumber, _dateOfBirth, _dateOfExpiry, _rfidFaceImage, _verification);
            }
        });
    }

    /**
     * Hands what was collected to doAfterFail after the face capture failed; face is the best face
     * image it had, or null.
     */
    public void assembleFailedData(Bitmap face) {
        String jsonF = "";
        String jsonB = "";
        String jsonS = "";
        try {
            jsonF = _front.toJSON(_documentType, CaptureSide.FRONT).toString();
            if(_back.image != null) {
                jsonB = _back.toJSON(_documentType, CaptureSide.BACK).toString();
            }
            jsonS = faceJSON(face != null ? ImageUtils.convertToBase64(face, Config.Compression) : "").toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String fJsonF = jsonF, fJsonB = jsonB, fJsonS = jsonS;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doAfterFail(_front.image, fJsonF, _back.image, fJsonB, fJsonS);
            }
        });
    }

    private JSONObject faceJSON(String faceImage) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("faceRuns", _faceRuns);
        json.put("resultRuns", _resultRuns);
        json.put("blink", _blinkSuccess);
        json.put("smile", _smileSuccess);
        json.put("liveness", _blinkSuccess && _smileSuccess);
        json.put("faceImage", faceImage);
        return json;
    }

    private JSONObject payloadJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("documentType", _documentType.name());
        json.put("captureMethod", _captureMethod.name());
        json.put("dlMrz", _dlMrz);
        json.put("ocrMrz", new JSONArray(_ocrMrz));
        json.put("documentNumbers", new JSONArray(_documentNumbers));
        json.put("datesOfBirth", new JSONArray(_datesOfBirth));
        json.put("datesOfExpiry", new JSONArray(_datesOfExpiry));
        json.put("checksumDocumentNumber", _checksumDocumentNumber);
        json.put("checksumDateOfBirth", _checksumDateOfBirth);
        json.put("checksumDateOfExpiry", _checksumDateOfExpiry);
        json.put("checksumOverall", _checksumOverall);
        json.put("nfcDone", _nfcDone);
        json.put("nfcTimedOut", _nfcTimedOut);
        return json;
    }

    // Overridable results and rendering

    /**
     * Receives the capture. Unless overridden, the activity closes with RESULT_OK.
     */
    public void doAfterDocumentFound(Bitmap bitmapF, String jsonF, Bitmap bitmapB, String jsonB, Bitmap bitmapS,
                                     String jsonS, String payload, String mrz,
                                     String documentNumber, String dateOfBirth, String dateOfExpiry,
                                     Bitmap rfidFaceImage, boolean verification) {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Receives what was collected when the face capture failed. Unless overridden, the activity
     * closes with RESULT_CANCELED.
     */
    public void doAfterFail(Bitmap bitmapF, String jsonF, Bitmap bitmapB, String jsonB, String jsonS) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Called when the device cannot do the capture. Unless overridden, the activity closes.
     */
    public void doAfterDeviceIsNotSupported(DeviceSupport deviceSupport) {
        Log.d(TAG, "device not supported: " + deviceSupport);
        finish();
    }

    /**
     * Back on the first screen. Unless overridden, the activity closes.
     */
    public void backPressed() {
        finish();
    }

    public void renderButton(Button button) {
        button.setBackgroundTintList(ColorStateList.valueOf(getPrimaryColor()));
        button.setTextColor(getFontColor2());
    }

    public void renderSecondaryButton(Button button) {
        button.setBackgroundTintList(ColorStateList.valueOf(getBackgroundColor()));
        button.setTextColor(getPrimaryColor());
    }

    public void renderPhotoButton(Button button) {
        button.setBackgroundTintList(ColorStateList.valueOf(getPrimaryColor()));
        button.setTextColor(getFontColor2());
    }

    // Theme

    public int getBackgroundColor() { return Color.rgb(0, 34, 68); }
    public int getPrimaryColor() { return Color.parseColor("#1e90ff"); }
    public int getFontColor1() { return Color.WHITE; }
    public int getFontColor2() { return Color.WHITE; }
    public int getFaceColor1() { return Color.WHITE; }
    public int getFaceColor2() { return Color.GREEN; }
    public int getWarnColor() { return Color.RED; }
    public int getFaceTrackColor() { return Color.GREEN; }
    public int getFaceFeatureColor() { return Color.rgb(175, 175, 175); }

    /**
     * Asset paths of the fonts.
     */
    public String getTextFont() { return "fonts/OCRAStd.ttf"; }
    public String getSecondaryTextFont() { return "fonts/OCRAStd.ttf"; }

    /**
     * Drawable ids of the images shown for the document types and sides.
     */
    public int getPassportImage() { return R.drawable.passport; }
    public int getIDCardImage() { return R.drawable.idcard; }
    public int getPassportFrontImage() { return R.drawable.command_front_passport; }
    public int getIDCardFrontImage() { return R.drawable.command_front_idcard; }
    public int getIDCardBackImage() { return R.drawable.command_back_idcard; }

    // OCR

    /**
     * The OCR engine for the MRZ, set up on first use from the asset talretor_MRZ/OCRBplus.traineddata
     * copied to files/tessdata.
     */
    public synchronized TessBaseAPI getApi() {
        if(_api == null) {
            _api = new TessBaseAPI();

            File tessdata = new File(getFilesDir(), "tessdata");
            tessdata.mkdirs();
            try {
                InputStream in = getAssets().open("talretor_MRZ/OCRBplus.traineddata");
                OutputStream out = new FileOutputStream(new File(tessdata, "OCRBplus.traineddata"));
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.close();
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if(_api.init(getFilesDir() + File.separator, "OCRBplus", TessBaseAPI.OEM_DEFAULT)) {
                    _api.setPageSegMode(TessBaseAPI.PageSegMode.PSM_AUTO_OSD);
                    _api.setVariable("tessedit_char_blacklist", "");
                    _api.setVariable("tessedit_char_whitelist", "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789<");
                } else {
                    Log.e(TAG, "tesseract not initialized.");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return _api;
    }

    // Settings

    public void setTakePhotoTimeOut(int takePhotoTimeOut) { _takePhotoTimeOut = takePhotoTimeOut; }
    public int getTakePhotoTimeOut() { return _takePhotoTimeOut; }

    public void setEnableFaceDetection(boolean enable) { _enableFaceDetection = enable; }
    public boolean getEnableFaceDetection() { return _enableFaceDetection; }

    public void setEnableLight(boolean enable) { _enableLight = enable; }
    public boolean getEnableLight() { return _enableLight; }

    public void setEnableNFCPassport(boolean enable) { _enableNFCPassport = enable; }
    public boolean getEnableNFCPassport() { return _enableNFCPassport; }

    public void setEnableNFCIDDL(boolean enable) { _enableNFCIDDL = enable; }
    public boolean getEnableNFCIDDL() { return _enableNFCIDDL; }

    public void setEnableAllowWithoutNFC(boolean enable) { _enableAllowWithoutNFC = enable; }
    public boolean getEnableAllowWithoutNFC() { return _enableAllowWithoutNFC; }

    public void setEnableVideoCapture(boolean enable) { _enableVideoCapture = enable; }
    public boolean getEnableVideoCapture() { return _enableVideoCapture; }

    // Document

    public void setDocumentType(DocumentType documentType) { _documentType = documentType; }
    public DocumentType getDocumentType() { return _documentType; }

    public void setCaptureMethod(CaptureMethod captureMethod) { _captureMethod = captureMethod; }

    public void setCaptureSide(CaptureSide captureSide) { _captureSide = captureSide; }
    public CaptureSide getCaptureSide() { return _captureSide; }

    public void setForceDocumentTutorial(boolean force) { _forceDocumentTutorial = force; }
    public boolean getForceDocumentTutorial() { return _forceDocumentTutorial; }

    public void setForceDocumentTutorialBack(boolean force) { _forceDocumentTutorialBack = force; }
    public boolean getForceDocumentTutorialBack() { return _forceDocumentTutorialBack; }

    public void setFrontImage(Bitmap image) { _front.image = image; }
    public Bitmap getFrontImage() { return _front.image; }
    public void setBackImage(Bitmap image) { _back.image = image; }
    public Bitmap getBackImage() { return _back.image; }
    public void setFrontOriginalImage(Bitmap image) { _front.originalImage = image; }
    public void setBackOriginalImage(Bitmap image) { _back.originalImage = image; }
    public void setFrontFlashImage(Bitmap image) { _front.flashImage = image; }
    public void setBackFlashImage(Bitmap image) { _back.flashImage = image; }
    public void setFrontExperimentalImage(Bitmap image) { _front.experimentalImage = image; }
    public void setBackExperimentalImage(Bitmap image) { _back.experimentalImage = image; }

    public void setULX(int x) { _ulx = x; }
    public int getULX() { return _ulx; }
    public void setULY(int y) { _uly = y; }
    public int getULY() { return _uly; }
    public void setURX(int x) { _urx = x; }
    public int getURX() { return _urx; }
    public void setURY(int y) { _ury = y; }
    public int getURY() { return _ury; }
    public void setLRX(int x) { _lrx = x; }
    public int getLRX() { return _lrx; }
    public void setLRY(int y) { _lry = y; }
    public int getLRY() { return _lry; }
    public void setLLX(int x) { _llx = x; }
    public int getLLX() { return _llx; }
    public void setLLY(int y) { _lly = y; }
    public int getLLY() { return _lly; }

    public void setFrontSensorResolution(String value) { _front.sensorResolution = value; }
    public void setBackSensorResolution(String value) { _back.sensorResolution = value; }
    public void setFrontAutomaticCapture(String value) { _front.automaticCapture = value; }
    public void setBackAutomaticCapture(String value) { _back.automaticCapture = value; }
    public void setFrontSharpnessValue(String value) { _front.sharpnessValue = value; }
    public void setBackSharpnessValue(String value) { _back.sharpnessValue = value; }

    public void setFrontFrameULX(String value) { _front.frame[0] = value; }
    public void setFrontFrameULY(String value) { _front.frame[1] = value; }
    public void setFrontFrameURX(String value) { _front.frame[2] = value; }
    public void setFrontFrameURY(String value) { _front.frame[3] = value; }
    public void setFrontFrameLRX(String value) { _front.frame[4] = value; }
    public void setFrontFrameLRY(String value) { _front.frame[5] = value; }
    public void setFrontFrameLLX(String value) { _front.frame[6] = value; }
    public void setFrontFrameLLY(String value) { _front.frame[7] = value; }
    public void setBackFrameULX(String value) { _back.frame[0] = value; }
    public void setBackFrameULY(String value) { _back.frame[1] = value; }
    public void setBackFrameURX(String value) { _back.frame[2] = value; }
    public void setBackFrameURY(String value) { _back.frame[3] = value; }
    public void setBackFrameLRX(String value) { _back.frame[4] = value; }
    public void setBackFrameLRY(String value) { _back.frame[5] = value; }
    public void setBackFrameLLX(String value) { _back.frame[6] = value; }
    public void setBackFrameLLY(String value) { _back.frame[7] = value; }

    public void setMrzFrontFrameULX(String value) { _front.mrzFrame[0] = value; }
    public void setMrzFrontFrameULY(String value) { _front.mrzFrame[1] = value; }
    public void setMrzFrontFrameURX(String value) { _front.mrzFrame[2] = value; }
    public void setMrzFrontFrameURY(String value) { _front.mrzFrame[3] = value; }
    public void setMrzFrontFrameLRX(String value) { _front.mrzFrame[4] = value; }
    public void setMrzFrontFrameLRY(String value) { _front.mrzFrame[5] = value; }
    public void setMrzFrontFrameLLX(String value) { _front.mrzFrame[6] = value; }
    public void setMrzFrontFrameLLY(String value) { _front.mrzFrame[7] = value; }
    public void setMrzBackFrameULX(String value) { _back.mrzFrame[0] = value; }
    public void setMrzBackFrameULY(String value) { _back.mrzFrame[1] = value; }
    public void setMrzBackFrameURX(String value) { _back.mrzFrame[2] = value; }
    public void setMrzBackFrameURY(String value) { _back.mrzFrame[3] = value; }
    public void setMrzBackFrameLRX(String value) { _back.mrzFrame[4] = value; }
    public void setMrzBackFrameLRY(String value) { _back.mrzFrame[5] = value; }
    public void setMrzBackFrameLLX(String value) { _back.mrzFrame[6] = value; }
    public void setMrzBackFrameLLY(String value) { _back.mrzFrame[7] = value; }

    public void setFrontOriginalFrame(String base64) { _front.originalFrame = base64; }
    public void setBackOriginalFrame(String base64) { _back.originalFrame = base64; }
    public void setFrontOriginalFrameWidth(int width) { _front.originalFrameWidth = width; }
    public void setFrontOriginalFrameHeight(int height) { _front.originalFrameHeight = height; }
    public void setBackOriginalFrameWidth(int width) { _back.originalFrameWidth = width; }
    public void setBackOriginalFrameHeight(int height) { _back.originalFrameHeight = height; }

    // MRZ

    public void setDlMrz(String mrz) { _dlMrz = mrz; }
    public void setOCRMRZ(List<String> mrz) { _ocrMrz = mrz; }

    public void setDocumentNumber(String documentNumber) { _documentNumber = documentNumber; }
    public String getDocumentNumber() { return _documentNumber; }
    public void setDateOfBirth(String dateOfBirth) { _dateOfBirth = dateOfBirth; }
    public String getDateOfBirth() { return _dateOfBirth; }
    public void setDateOfExpiry(String dateOfExpiry) { _dateOfExpiry = dateOfExpiry; }
    public String getDateOfExpiry() { return _dateOfExpiry; }

    public void setDocumentNumbers(ArrayList<String> documentNumbers) { _documentNumbers = documentNumbers; }
    public void setDatesOfBirth(ArrayList<String> datesOfBirth) { _datesOfBirth = datesOfBirth; }
    public void setDatesOfExpiry(ArrayList<String> datesOfExpiry) { _datesOfExpiry = datesOfExpiry; }

    /**
     * Values typed in by the user take precedence over the OCR; this activity offers no input, so
     * they are empty.
     */
    public String getManualDocumentNumber() { return ""; }
    public String getManualDateOfBirth() { return ""; }
    public String getManualDateOfExpiry() { return ""; }

    public void setChecksumDocumentNumber(boolean result) { _checksumDocumentNumber = result; }
    public void setChecksumDateOfBirth(boolean result) { _checksumDateOfBirth = result; }
    public void setChecksumDateOfExpiry(boolean result) { _checksumDateOfExpiry = result; }
    public void setChecksumOverall(boolean result) { _checksumOverall = result; }

    // NFC

    public void setCanceled(boolean canceled) { _canceled = canceled; }
    public boolean getCanceled() { return _canceled; }

    public void setNfcTimedOut(boolean timedOut) { _nfcTimedOut = timedOut; }
    public int getNfcTimeOut() { return _nfcTimeOut; }

    /**
     * Stops the chip reading of this activity.
     */
    public void disableNFC() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if(adapter != null) {
            adapter.disableReaderMode(this);
        }
    }

    // Face

    public void setFaceImage(Bitmap faceImage) { _faceImage = faceImage; }
    public Bitmap getFaceImage() { return _faceImage; }
    public void setEncodedFaceImage(String encodedFaceImage) { _encodedFaceImage = encodedFaceImage; }

    public void setBlinkImages(ArrayList<Bitmap> images) { _blinkImages = images; }
    public ArrayList<Bitmap> getBlinkImages() { return _blinkImages; }
    public void setSmileImages(ArrayList<Bitmap> images) { _smileImages = images; }
    public ArrayList<Bitmap> getSmileImages() { return _smileImages; }

    public void setBlinkImage(Bitmap image) { _blinkImage = image; }
    public Bitmap getBlinkImage() { return _blinkImage; }
    public void setSmileImage(Bitmap image) { _smileImage = image; }
    public Bitmap getSmileImage() { return _smileImage; }

    public void setBlinkSuccess(boolean success) { _blinkSuccess = success; }
    public boolean getBlinkSuccess() { return _blinkSuccess; }
    public void setSmileSuccess(boolean success) { _smileSuccess = success; }
    public boolean getSmileSuccess() { return _smileSuccess; }

    public void setResultRuns(JSONArray resultRuns) { _resultRuns = resultRuns; }
    public JSONArray getResultRuns() { return _resultRuns; }

    /**
     * The number of the current face run, starting at 1.
     */
    public void setFaceRuns(int faceRuns) { _faceRuns = faceRuns; }
    public int getFaceRuns() { return _faceRuns; }

    // Video

    public void setVideoDone(boolean done) { _videoDone = done; }
}
