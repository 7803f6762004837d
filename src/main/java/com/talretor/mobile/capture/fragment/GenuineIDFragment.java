/*
 * Abstract camera fragment that finds an identity document in the preview, optionally reads its
 * MRZ, and captures a flash-lit crop plus a full still of it. Each preview frame is cropped to an
 * on-screen guide rectangle mapped into frame pixels. Sharp crops go to a background document
 * finder; when an MRZ must be read first, frames go to MRZ-finding and OCR threads whose callbacks
 * return here. Flags shared between the camera callback, worker threads and the UI thread (found,
 * ready, isFindingRect, isFindingMrz, isOcrMrz, _takePhotoPhase, _takePhoto, _takeFrameWithFlash)
 * decide which stage a frame enters. After a find, or a manual tap once a timeout has set
 * _timeIsUp, the flash is lit, a flash frame is grabbed, a still is taken and re-searched, and the
 * result reaches the subclass through doAfterRectFound. Corner results are read from static
 * DocFinder fields, so each search relies on those being zeroed or refreshed first.
 */
package com.talretor.mobile.capture.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talretor.genuineidmobilecore.controller.GenuineIDBaseCameraFragment;
import com.talretor.genuineidmobilecore.core.GenuineIDSharpnessCallback;
import com.talretor.genuineidmobilecore.core.Sharpness;
import com.talretor.genuineidmobilecore.utils.Encoding;
import com.talretor.genuineidmobilecore.utils.ImageUtils;
import com.talretor.genuineidmobilecore.utils.Point2D;
import com.talretor.genuineidmobilecore.utils.Transformation2D2D;
import com.talretor.genuineidmobilecore.utils.Utils;
import com.talretor.mobile.capture.R;
import com.talretor.mobile.capture.configuration.CaptureSide;
import com.talretor.mobile.capture.configuration.Config;
import com.talretor.mobile.capture.configuration.DocumentType;
import com.talretor.mobile.capture.controller.GenuineIDActivity;
import com.talretor.mobile.capture.controller.GenuineIDCallback;
import com.talretor.mobile.capture.docfinder.DocFinderRunnable;
import com.talretor.mobile.capture.helper.GenuineIDDocumentUIAbstraction;
import com.talretor.mobile.capture.helper.GenuineIDHelper;
import com.talretor.mobile.capture.mrz.GenuineIDMrzFindCallback;
import com.talretor.mobile.capture.mrz.MRZFindRunnable;
import com.talretor.mobile.capture.mrz.MRZOCRRunnable;
import com.talretor.mobile.capture.nativecode.DocFinder;
import com.talretor.mobile.capture.tf.TFDetector;
import com.talretor.mobile.capture.view.TouchViewDocumentFinder;
import com.talretor.mobile.capture.view.documentcapture.DocumentCaptureCenterTextView;
import com.talretor.mobile.capture.view.documentcapture.DocumentCaptureTopTextView;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Subclasses supply back() and doAfterRectFound. doAfterRectFound ends a capture and is reached
 * from the still-picture finder result, the manual MRZ outcomes, jpegCallbackFinal and the
 * automatic flash branch of onPreviewFrame.
 */
public abstract class GenuineIDFragment extends GenuineIDBaseCameraFragment implements GenuineIDCallback, GenuineIDSharpnessCallback, GenuineIDMrzFindCallback {

    public static String TAG = "GenuineIDFragment";

    /**
     * Corners of the on-screen guide rectangle in display pixels, set in setupDocDetectionView.
     * The guide spans the full display width and is centred vertically.
     */
    private int _magicUI_UL_X, _magicUI_UL_Y, _magicUI_UR_X, _magicUI_UR_Y, _magicUI_LR_X, _magicUI_LR_Y, _magicUI_LL_X, _magicUI_LL_Y;
    /**
     * The guide corners moved inward by 7.5% of the guide width and height. Found corners are
     * scored against these in ExactRectProcessingDone.
     */
    private int _magicUIExpected_UL_X, _magicUIExpected_UL_Y, _magicUIExpected_UR_X, _magicUIExpected_UR_Y, _magicUIExpected_LR_X, _magicUIExpected_LR_Y, _magicUIExpected_LL_X, _magicUIExpected_LL_Y;
    /**
     * The guide corners mapped into camera-frame pixels. They are recomputed before each crop, by
     * setUIFrame or inline in the picture callbacks, and the UR and LL values become the top,
     * right, bottom and left crop margins.
     */
    private int _magicFrame_UL_X, _magicFrame_UL_Y, _magicFrame_UR_X, _magicFrame_UR_Y, _magicFrame_LR_X, _magicFrame_LR_Y, _magicFrame_LL_X, _magicFrame_LL_Y;

    /**
     * Counts failed MRZ attempts in manual mode, from both OCR and the detector. Failures 1 and 2
     * show the retry dialog and the third finishes without MRZ data. onResume resets it.
     */
    int _mrzFailCounter = 0;
    /**
     * Counts failed automatic TD1 MRZ reads. The check runs before the increment, so the flash
     * capture is forced on the 12th failure, when the counter already reads 11.
     */
    int _mrzTD1FailCounter = 0;

    /**
     * Milliseconds between flashOn and arming the flash-frame grab. onCreate raises it to 2000 on
     * one device model.
     */
    int _flashDelay = 1500;

    /**
     * Type and side select the guide aspect ratio and which front or back activity setters receive
     * the results.
     */
    private DocumentType _documentType = DocumentType.TD1;
    private CaptureSide _captureSide = CaptureSide.FRONT;

    /**
     * Lets inner runnables pass this fragment as a callback target. Set in onCreate.
     */
    GenuineIDFragment _that = null;

    /**
     * _timeIsUp is set by the timeout runnable when nothing was found in time. Every stage checks
     * it as it ends and then calls photoHandler.
     */
    private boolean _lastTry = false, _timeIsUp = false;

    /**
     * While true, every preview frame is processed. documentFoundStartFlashImageCapturing sets it
     * false, so later frames pass only when _takeFrameWithFlash is set. onStart sets it back.
     */
    private boolean _allowed = true;

    /**
     * Requests a full still. Together with _takeFrameWithFlash it selects the flash-grab branch of
     * onPreviewFrame over the _lastFrame branch.
     */
    private boolean _takePhoto = false;
    /**
     * While true, onPreviewFrame starts no sharpness, document or MRZ search, and preview finder
     * results are dropped.
     */
    private boolean _takePhotoPhase = false;

    private Transformation2D2D transformation2D2D = new Transformation2D2D();

    /**
     * Receives the guide corners and builds the overlay drawn by the touch view.
     */
    private GenuineIDDocumentUIAbstraction _documentAbstraction = new GenuineIDDocumentUIAbstraction();
    private TouchViewDocumentFinder _touchView = null;
    private DocumentCaptureTopTextView _topTextView = null;
    private DocumentCaptureCenterTextView _centerTextView = null;

    /**
     * Crops, rotates and scores frames. Results come back through static Sharpness fields (image,
     * imageWidth, imageHeight, issharp), so each crop must be copied into a Bitmap before the next
     * one.
     */
    private Sharpness sharpness = new Sharpness();
    private DocFinder _docFinder = null;

    /**
     * Explanation panel shown when capture falls back to the manual button. Its OK button reveals
     * the take-photo button.
     */
    private View _manualCaptureView = null;

    /**
     * Aspect ratio of the guide. setupDocDetectionView sets it to document width and height times
     * 100. The defaults, and the fallback for other types, give 3:2.
     */
    private int _ratioX = 15, _ratioY = 10;

    /**
     * Keeps startTakePhotoHandler from posting a second timeout until onStop clears it.
     */
    boolean _photoHandlerStarted = false;
    /**
     * Timeout in milliseconds read from the activity in onCreate. The value -1 disables the
     * timeout.
     */
    int _takePhotoTimeOut = -1;

    /**
     * The timeout runnable and its handler are kept so onStop can cancel the pending callback.
     */
    Runnable _runnable = null;
    Handler _handler = null;

    /**
     * Ignores repeated taps on the take-photo button. ExactRectProcessingDone records its negation
     * as the automaticCapture value.
     */
    private boolean alreadyPhotoTaken = false;
    private boolean flashFrameGrabbed = false;

    /**
     * Tutorial dialog shown on timeout. onResume dismisses one left open.
     */
    AlertDialog _alertDialogManual = null;

    /**
     * Set by a tap on the take-photo button in showPhotoHandler. It sends MrzOcrDone into its
     * manual branch and makes ExactRectProcessingDone run MRZ detection on the still.
     */
    private boolean _manualMode = false;

    public GenuineIDFragment() {}

    /**
     * Called by the OCR worker with check flags and candidate lists. Outside manual mode it picks
     * one source: a TD1 MRZ string, then manually entered data, then the first OCR candidates when
     * all three checks pass, else a counted TD1 failure. Every branch except a failed non-TD1 read
     * sets ready, so the next frames skip MRZ finding. In manual mode a pass finishes the capture,
     * and a fail retries up to two times before finishing with empty values.
     */
    @Override
    public void MrzOcrDone(boolean documentNumberChecksumResult, boolean dateOfBirthChecksumResult, boolean dateOfExpiryChecksumResult, boolean overallChecksumResult,
                           ArrayList<String> documentNumbers, ArrayList<String> datesOfBirth, ArrayList<String> datesOfExpiry,
                           boolean takePhoto, String mrzTD1) {
        // The flags are the check results of this reading; the capture carries the last ones.
        ((GenuineIDActivity) getActivity()).setChecksumDocumentNumber(documentNumberChecksumResult);
        ((GenuineIDActivity) getActivity()).setChecksumDateOfBirth(dateOfBirthChecksumResult);
        ((GenuineIDActivity) getActivity()).setChecksumDateOfExpiry(dateOfExpiryChecksumResult);
        ((GenuineIDActivity) getActivity()).setChecksumOverall(overallChecksumResult);
        // Automatic flow: the MRZ crop came from a preview search, and for TD1 the frame of the
        // found document waits in _storedFrameDocumentFound.
        if(!_manualMode) {
            // A non-empty TD1 MRZ string is accepted without the separate checks. Flash capture
            // starts on the stored frame, and the reference is dropped afterwards.
            if (!mrzTD1.equals("") && ((GenuineIDActivity) getActivity()).getDocumentType() == DocumentType.TD1) {
                ready = true;
                ((GenuineIDActivity) getActivity()).setDlMrz(mrzTD1);
                documentFoundStartFlashImageCapturing(_storedFrameDocumentFound);
                _storedFrameDocumentFound = null;
            } else if (!((GenuineIDActivity) getActivity()).getManualDocumentNumber().equals("") && !((GenuineIDActivity) getActivity()).getManualDateOfBirth().equals("") && !((GenuineIDActivity) getActivity()).getManualDateOfExpiry().equals("")) {
                // Manually entered number, birth date and expiry date, all non-empty, take
                // priority over OCR values. Each list is filled with that single value.
                ready = true;
                ((GenuineIDActivity) getActivity()).setDocumentNumber(((GenuineIDActivity) getActivity()).getManualDocumentNumber());
                ((GenuineIDActivity) getActivity()).setDateOfBirth(((GenuineIDActivity) getActivity()).getManualDateOfBirth());
                ((GenuineIDActivity) getActivity()).setDateOfExpiry(((GenuineIDActivity) getActivity()).getManualDateOfExpiry());
                ArrayList<String> aDocNumbers = new ArrayList<String>();
                aDocNumbers.add(((GenuineIDActivity) getActivity()).getManualDocumentNumber());
                ArrayList<String> aDatesBirth = new ArrayList<String>();
                aDatesBirth.add(((GenuineIDActivity) getActivity()).getManualDateOfBirth());
                ArrayList<String> aDatesExp = new ArrayList<String>();
                aDatesExp.add(((GenuineIDActivity) getActivity()).getManualDateOfExpiry());
                ((GenuineIDActivity) getActivity()).setDocumentNumbers(aDocNumbers);
                ((GenuineIDActivity) getActivity()).setDatesOfBirth(aDatesBirth);
                ((GenuineIDActivity) getActivity()).setDatesOfExpiry(aDatesExp);
                // Only TD1 waits on a stored frame. For other types, ready=true lets later frames
                // run document finding, which then starts the flash capture itself.
                if (((GenuineIDActivity) getActivity()).getDocumentType() == DocumentType.TD1) {
                    documentFoundStartFlashImageCapturing(_storedFrameDocumentFound);
                    _storedFrameDocumentFound = null;
                }
            } else if (documentNumberChecksumResult && dateOfBirthChecksumResult && dateOfExpiryChecksumResult) {
                // All three checks passed, so the first candidate of each list becomes the value
                // and the full lists are kept. get(0) requires every list to be non-empty.
                ready = true;
                ((GenuineIDActivity) getActivity()).setDocumentNumber(documentNumbers.get(0));
                ((GenuineIDActivity) getActivity()).setDateOfBirth(datesOfBirth.get(0));
                ((GenuineIDActivity) getActivity()).setDateOfExpiry(datesOfExpiry.get(0));
                ((GenuineIDActivity) getActivity()).setDocumentNumbers(documentNumbers);
                ((GenuineIDActivity) getActivity()).setDatesOfBirth(datesOfBirth);
                ((GenuineIDActivity) getActivity()).setDatesOfExpiry(datesOfExpiry);
                // As above, TD1 continues from the frame stored when its document was found.
                if (((GenuineIDActivity) getActivity()).getDocumentType() == DocumentType.TD1) {
                    documentFoundStartFlashImageCapturing(_storedFrameDocumentFound);
                    _storedFrameDocumentFound = null;
                }
            } else if (((GenuineIDActivity) getActivity()).getDocumentType() == DocumentType.TD1) {

                // Before the forced case, a failed TD1 read only sets ready again. The next found
                // document then sets ready false, stores a new frame and repeats the MRZ search.
                if (_mrzTD1FailCounter > 10) {
                    documentFoundStartFlashImageCapturing(_storedFrameDocumentFound);
                }

                ready = true;
                _mrzTD1FailCounter++;
            }
        } else {
            // Manual mode: a pass fills the activity values, vibrates and finishes with the still
            // stored by ExactRectProcessingDone (_bitmap and corners _UL to _LL) plus
            // _flashBitmap.
            if(documentNumberChecksumResult && dateOfBirthChecksumResult && dateOfExpiryChecksumResult) {
                ready = true;
                ((GenuineIDActivity) getActivity()).setDocumentNumber(documentNumbers.get(0));
                ((GenuineIDActivity) getActivity()).setDateOfBirth(datesOfBirth.get(0));
                ((GenuineIDActivity) getActivity()).setDateOfExpiry(datesOfExpiry.get(0));
                ((GenuineIDActivity) getActivity()).setDocumentNumbers(documentNumbers);
                ((GenuineIDActivity) getActivity()).setDatesOfBirth(datesOfBirth);
                ((GenuineIDActivity) getActivity()).setDatesOfExpiry(datesOfExpiry);

                ((Vibrator) getActivity().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);

                doAfterRectFound(_UL, _UR, _LR, _LL, _bitmap, _bitmap.getWidth(), _bitmap.getHeight(), _flashBitmap);
            } else {
                // On failure the photo overlay and the hold-still hint are cleared before deciding
                // whether to retry.
                _touchView.takePhoto = false;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _centerTextView.setHoldStill(false);
                        _centerTextView.invalidate();
                    }
                });

                // Shared with the detector path in ExactRectProcessingDone, so failures from both
                // add up toward the limit.
                _mrzFailCounter++;

                // Counter values 1 and 2 show the retry dialog. Value 3 ends the capture with
                // empty document data and empty lists.
                if(_mrzFailCounter <= 2) {
                    failButRepeatProcess();
                } else {
                    ready = true;
                    ((GenuineIDActivity) getActivity()).setDocumentNumber("");
                    ((GenuineIDActivity) getActivity()).setDateOfBirth("");
                    ((GenuineIDActivity) getActivity()).setDateOfExpiry("");
                    ((GenuineIDActivity) getActivity()).setDocumentNumbers(new ArrayList<String>());
                    ((GenuineIDActivity) getActivity()).setDatesOfBirth(new ArrayList<String>());
                    ((GenuineIDActivity) getActivity()).setDatesOfExpiry(new ArrayList<String>());
                    ((Vibrator) getActivity().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);

                    doAfterRectFound(_UL, _UR, _LR, _LL, _bitmap, _bitmap.getWidth(), _bitmap.getHeight(), _flashBitmap);
                }
            }
        }

        // Cleared in every branch, so onPreviewFrame may start another MRZ search when ready is
        // still false.
        isOcrMrz = false;

        // A timeout that fired while OCR ran takes effect now.
        if(_timeIsUp) {
            photoHandler();
        }
    }

    /**
     * Shows a non-cancelable dialog on the UI thread. Its OK button resets the photo latches and,
     * while the activity is still active, re-arms the take-photo button for another flash capture.
     */
    private void failButRepeatProcess() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle(getString(R.string.nfc_alert_caption));
                alertDialog.setMessage(getString(R.string.nfc_mrz));
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // Here, run process again.
                                alreadyPhotoTaken = false;
                                // Clearing _takeFrameWithFlash and flashFrameGrabbed lets the
                                // flash branch of onPreviewFrame grab a fresh frame on the next
                                // attempt.
                                _takeFrameWithFlash = false;
                                flashFrameGrabbed = false;

                                if (getActivity() != null && ((GenuineIDActivity) getActivity()).isActive()) {
                                    // Keeps automatic detection off while waiting for the tap.
                                    _takePhotoPhase = true;

                                    _touchView.invalidate();

                                    final Button takePhotoBtn = (Button) getActivity().findViewById(R.id.takePhotoBtn);
                                    takePhotoBtn.setVisibility(View.VISIBLE);
                                    takePhotoBtn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // A tap repeats the manual flow: hide the button, mark
                                            // the tap, show hold-still, light the flash, then arm
                                            // the grab after _flashDelay ms.
                                            if (!alreadyPhotoTaken) {
                                                takePhotoBtn.setVisibility(View.GONE);
                                                alreadyPhotoTaken = true;
                                                _touchView.takePhoto = true;

                                                _centerTextView.setHoldStill(true);
                                                _centerTextView.invalidate();
                                                _takePhoto = true;

                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        _touchView.animateQuietAlpha();
                                                    }
                                                });

                                                flashOn();

                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The Handler is created inside runOnUiThread, so it
                                                        // binds to the main looper and the delayed runnable
                                                        // runs there.
                                                        Handler handler = new Handler();
                                                        handler.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                _takeFrameWithFlash = true;
                                                            }
                                                        }, _flashDelay);
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            }
                        });
                alertDialog.show();
            }
        });
    }

    /**
     * Called by the MRZ finder worker. Code 0, and any code outside the end set, start OCR on the
     * MRZ crop held in DocFinder's static image fields; they differ only in the last
     * MRZOCRRunnable flag. Code 3 or -1, an empty crop, or a zero upper-left coordinate ends the
     * search.
     */
    @Override
    public void MrzFindingDone(int startX, int startY, int endX, int endY, int resultCode, long time) {
        // The touch view's MRZ box takes each finder x as its y and each y as its x. This matches
        // the rest of this file, where screen x runs along the frame's height axis.
        _touchView.ul_y = DocFinder.e_ul_x;
        _touchView.ul_x = DocFinder.e_ul_y;
        _touchView.lr_y = DocFinder.e_lr_x;
        _touchView.lr_x = DocFinder.e_lr_y;

        // isOcrMrz blocks onPreviewFrame from starting another MRZ search while OCR runs on a
        // max-priority thread.
        if(resultCode == 0) { // Done
            isOcrMrz = true;
            isFindingMrz = false;

            Bitmap image = Bitmap.createBitmap(DocFinder.mrzImage, DocFinder.mrzImageWidth, DocFinder.mrzImageHeight, Bitmap.Config.ARGB_8888);
            Thread mrzOcrThread = new Thread(new MRZOCRRunnable(this, image, ((GenuineIDActivity)getActivity()).getApi(), false, true));
            mrzOcrThread.setPriority(Thread.MAX_PRIORITY);
            mrzOcrThread.start();
        } else if(resultCode == 3 || resultCode == -1 || DocFinder.mrzImageWidth <= 0 || DocFinder.mrzImageHeight <= 0 || DocFinder.e_ul_x == 0 || DocFinder.e_ul_y == 0) { // End

            // The search ended without an MRZ crop for OCR.
            isFindingMrz = false;

            // With time up, capture switches to manual. Otherwise code 3 on a TD1 starts flash
            // capture on the stored frame without MRZ data. In every other case ready stays false,
            // so the next frame starts a new MRZ search.
            if(_timeIsUp) {
                photoHandler();
            } else {
                // Flash it!
                if (resultCode == 3) {
                    if (((GenuineIDActivity) getActivity()).getDocumentType() == DocumentType.TD1) {
                        documentFoundStartFlashImageCapturing(_storedFrameDocumentFound);
                    }
                }
            }

        } else {
            // Other codes still come with an MRZ crop, so OCR runs with its last flag false.
            isOcrMrz = true;
            isFindingMrz = false;

            Bitmap image = Bitmap.createBitmap(DocFinder.mrzImage, DocFinder.mrzImageWidth, DocFinder.mrzImageHeight, Bitmap.Config.ARGB_8888);

            Thread mrzOcrThread = new Thread(new MRZOCRRunnable(this, image, ((GenuineIDActivity)getActivity()).getApi(), false, false));
            mrzOcrThread.setPriority(Thread.MAX_PRIORITY);
            mrzOcrThread.start();
        }

        // Redraws on the UI thread so the MRZ box set above appears.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _touchView.invalidate();
            }
        });
    }

    public void setDocumentType(DocumentType documentType) {
        _documentType = documentType;
    }
    public DocumentType getDocumentType() {
        return _documentType;
    }

    public void setCaptureSide(CaptureSide captureSide) { _captureSide = captureSide; }
    public CaptureSide getCaptureSide() { return _captureSide; }

    @Override
    public TouchViewDocumentFinder getTouchView() {
        return _touchView;
    }

    /**
     * Replaces the finder created in onCreate. onStart initialises whichever finder is set at that
     * time.
     */
    public void setDocFinder(DocFinder docFinder) {
        _docFinder = docFinder;
    }

    /**
     * Restarts the overlay and the timeout, then clears the photo-phase flags and _timeIsUp so
     * automatic detection resumes from scratch.
     */
    @Override
    public void onStart() {
        super.onStart();
        _touchView.start();
        _touchView.invalidate();
        // Posts a timeout only if none is pending. onStop clears the guard.
        startTakePhotoHandler();

        _takePhoto = false;
        _takePhotoPhase = false;

        flashFrameGrabbed = false;
        _timeIsUp = false;
        _allowed = true;

        // init runs on every start, including the first one after onCreate built the finder.
        if(_docFinder != null) {
            _docFinder.init();
        }
    }

    /**
     * Reads activity settings, builds the finder, starts the timeout and sets the initial ready.
     * TD3 with NFC starts not ready, so frames go to MRZ finding first. TD3 without NFC, and TD1,
     * start ready, so frames go to document finding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _that = this;

        setCurrentFragmentName("CaptureFragment");

        // Flash
        enableLight(((GenuineIDActivity)getActivity()).getEnableLight());

        // One device model gets a longer flash warm-up.
        if(Build.MODEL.equals("SM-J415FN")) {
            // It needs more time to flash!
            _flashDelay = 2000;
        }

        // Camera index 0 is used here. setView also reads the characteristics of camera id 0.
        setCameraId(0);

        _docFinder = new DocFinder(getActivity());
        // Must be read before startTakePhotoHandler, which does nothing while the timeout is still
        // -1.
        _takePhotoTimeOut = ((GenuineIDActivity)getActivity()).getTakePhotoTimeOut();
        startTakePhotoHandler();

        if(((GenuineIDActivity) getActivity()).getDocumentType() == DocumentType.TD3 && ((GenuineIDActivity) getActivity()).getEnableNFCPassport()) {
            ready = false;
        } else if(((GenuineIDActivity) getActivity()).getDocumentType() == DocumentType.TD3 && !((GenuineIDActivity) getActivity()).getEnableNFCPassport()) {
            ready = true;
        }

        // TD1 starts ready. ExactRectProcessingDone sets it false after a find when NFC reading is
        // enabled for TD1.
        if(((GenuineIDActivity) getActivity()).getDocumentType() == DocumentType.TD1) {
            ready = true;
        }
    }

    /**
     * Resets a capture pass. It hides the photo button, leaves manual mode, clears _mrzFailCounter
     * and the photo flags, and sets ready again with the same rules as onCreate.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((Button)getActivity().findViewById(R.id.takePhotoBtn)).setVisibility(View.GONE);

        _mrzFailCounter = 0;
        _manualMode = false;

        _takePhotoPhase = false;
        _touchView.takePhoto = false;
        _touchView.invalidate();
        _centerTextView.setHoldStill(false);
        _centerTextView.invalidate();

        // A timeout dialog left open from an earlier pass is dismissed.
        if(_alertDialogManual != null) {
            _alertDialogManual.dismiss();
        }

        // Cleared so the next tap on the take-photo button is accepted.
        alreadyPhotoTaken = false;
        startTakePhotoHandler();

        if(((GenuineIDActivity) getActivity()).getDocumentType() == DocumentType.TD3 && ((GenuineIDActivity) getActivity()).getEnableNFCPassport()) {
            ready = false;
        } else if(((GenuineIDActivity) getActivity()).getDocumentType() == DocumentType.TD3 && !((GenuineIDActivity) getActivity()).getEnableNFCPassport()) {
            ready = true;
        }

        if(((GenuineIDActivity) getActivity()).getDocumentType() == DocumentType.TD1) {
            ready = true;
        }
    }

    /**
     * Cancels the pending timeout and any armed flash grab, and stops the overlay. Clearing
     * _photoHandlerStarted lets onStart or onResume post a fresh timeout.
     */
    @Override
    public void onStop() {
        super.onStop();

        _manualMode = false;

        _takeFrameWithFlash = false;
        _lastFrame = false;

        // _handler stays null until a timeout has been posted once.
        if(_handler != null) {
            _handler.removeCallbacks(_runnable);
        }
        _photoHandlerStarted = false;

        if(_touchView != null) {
            _touchView.stop();
        }
    }

    /**
     * Posts the timeout at most once per start, and never while the timeout is -1.
     */
    private void startTakePhotoHandler() {
        if(_takePhotoTimeOut != -1 && !_photoHandlerStarted) {
            _photoHandlerStarted = true;
            startPhotoHandler();
        }
    }

    /**
     * Schedules a one-shot check after _takePhotoTimeOut ms. It only sets _timeIsUp when nothing
     * is found yet; the switch to manual capture happens when a stage next finishes and sees the
     * flag. Example: with 20000 ms and no find, the first blurry frame or search result after 20 s
     * calls photoHandler.
     */
    private void startPhotoHandler() {
        _runnable = new Runnable() {
            @Override
            public void run() {
                if(!found) {
                    _timeIsUp = true;
                }
            }
        };

        _handler = new Handler();
        _handler.postDelayed(_runnable, _takePhotoTimeOut);
    }

    /**
     * Trying to catch photo anyway.
     */
    private void showPhotoHandler() {
        // Runs only while the activity is active and nothing was found. It freezes detection and
        // shows hold-still, then shows either the one-time tutorial dialog, whose button leaves
        // through onBackPressed, or the manual panel, and finally wires the take-photo button.
        Log.d(TAG, "showPhotoHandler()");

        if(getActivity() != null && ((GenuineIDActivity)getActivity()).isActive() && !found) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _takePhotoPhase = true;
                    _touchView.takePhoto = true;
                    _touchView.invalidate();
                    _centerTextView.setHoldStill(true);
                    _centerTextView.invalidate();
                }
            });

            // The tutorial dialog is shown once per side, because its force flag is cleared before
            // the dialog is built.
            if(
                    (((GenuineIDActivity)getActivity()).getForceDocumentTutorial() && _captureSide == CaptureSide.FRONT) ||
                            (((GenuineIDActivity)getActivity()).getForceDocumentTutorialBack() && _captureSide == CaptureSide.BACK)
                    ) {

                Log.d(TAG, "show alert dialog manual.");

                if(_captureSide == CaptureSide.FRONT) {
                    ((GenuineIDActivity)getActivity()).setForceDocumentTutorial(false);
                } else {
                    ((GenuineIDActivity)getActivity()).setForceDocumentTutorialBack(false);
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _alertDialogManual = new AlertDialog.Builder(getActivity()).create();
                        _alertDialogManual.setMessage(getString(R.string.takephoto_timeout_text_1));
                        _alertDialogManual.setCancelable(false);
                        _alertDialogManual.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.retrybtn),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        ((GenuineIDActivity)getActivity()).onBackPressed();
                                    }
                                });

                        _alertDialogManual.show();
                    }
                });
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The panel's OK button reveals the take-photo button.
                        _manualCaptureView.setVisibility(View.VISIBLE);
                    }
                });
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _touchView.showTextSteady = false;
                }
            });

            // A tap enters manual mode and lights the flash, then sets _takeFrameWithFlash after
            // _flashDelay ms. Because photoHandler already set _takePhoto and _takePhotoPhase, the
            // next preview frame takes the flash-grab branch, which requests the full still.
            final Button takePhotoBtn = (Button) getActivity().findViewById(R.id.takePhotoBtn);
            takePhotoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Set on every tap, including repeated ones that the guard below ignores.
                    _manualMode = true;

                    if (!alreadyPhotoTaken) {
                        takePhotoBtn.setVisibility(View.GONE);
                        alreadyPhotoTaken = true;
                        _takePhoto = true;

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _touchView.animateQuietAlpha();
                            }
                        });

                        flashOn();

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        _takeFrameWithFlash = true;
                                    }
                                }, _flashDelay);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Shows the loading state and requests a still. The JPEG arrives in jpegCallback. Exceptions
     * are only printed.
     */
    private void takePhoto() {
        try {
            _touchView.loading = true;
            _touchView.invalidate();

            getCamera().takePicture(shutterCallback, rawCallback, jpegCallback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            // Nothing to do
        }
    };

    Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] bytes, Camera camera) {
            // Nothing to do
        }
    };

    /**
     * Handles every still: it restarts the preview, maps the guide into the picture's pixels,
     * crops and rotates to the guide, scales the crop, and runs the document finder on it with the
     * last argument true.
     */
    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The preview stops after takePicture and is restarted first so frames keep arriving.
            getCamera().startPreview();

            android.graphics.Bitmap bitmap;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

            Camera.Parameters params = getCamera().getParameters();
            int previewSizeWidth = params.getPreviewSize().width;
            int previewSizeHeight = params.getPreviewSize().height;
            int pictureSizeWidth = params.getPictureSize().width;
            int pictureSizeHeight = params.getPictureSize().height;
            int realFrameWidth = getActivity().getWindow().getDecorView().getWidth();
            int realFrameHeight = getActivity().getWindow().getDecorView().getHeight();

            // f converts picture pixels to screen pixels along the screen width, which lines up
            // with the picture height. f2 is the screen height in picture units, and half its
            // excess over the picture width is subtracted from each Y. Example: screen 1080x1920
            // and picture 4000x3000 give f=0.36, f2=5333 and offset (5333-4000)/2=666.
            double f = (realFrameWidth / (double) (bitmap.getHeight()));
            double f2 = ((double) bitmap.getHeight() * realFrameHeight / (double) realFrameWidth);

            _magicFrame_UL_X = (int) (_magicUI_UL_X / f);
            _magicFrame_UL_Y = (int) (_magicUI_UL_Y / f) - ((int)(f2) - bitmap.getWidth()) / 2;
            _magicFrame_UR_X = (int) (_magicUI_UR_X / f);
            _magicFrame_UR_Y = (int) (_magicUI_UR_Y / f) - ((int)(f2) - bitmap.getWidth()) / 2;
            _magicFrame_LR_X = (int) (_magicUI_LR_X / f);
            _magicFrame_LR_Y = (int) (_magicUI_LR_Y / f) - ((int)(f2) - bitmap.getWidth()) / 2;
            _magicFrame_LL_X = (int) (_magicUI_LL_X / f);
            _magicFrame_LL_Y = (int) (_magicUI_LL_Y / f) - ((int)(f2) - bitmap.getWidth()) / 2;


            // Top and bottom come from guide Y values. Right and left are measured back from the
            // far end of the height axis. Example: UR_X=1080 with f=0.36 maps to 3000, so right =
            // 3000-3000 = 0.
            int top = _magicFrame_UR_Y;
            int right = bitmap.getHeight() - _magicFrame_UR_X;
            int bottom = _magicFrame_LL_Y;
            int left = bitmap.getHeight() - _magicFrame_LL_X;

            // The stored resolution is the decoded picture's width by height.
            if(_captureSide == CaptureSide.FRONT) {
                ((GenuineIDActivity) getActivity()).setFrontSensorResolution(bitmap.getWidth() + " x " + bitmap.getHeight());
            } else {
                ((GenuineIDActivity) getActivity()).setBackSensorResolution(bitmap.getWidth() + " x " + bitmap.getHeight());
            }

            // When cropRotate returns false, nothing further runs for this picture.
            if (sharpness.cropRotate(bitmap, bitmap.getWidth(), bitmap.getHeight(), top, right, bottom, left)) {
                double scale = 1;

                android.graphics.Bitmap mCroppedImage = android.graphics.Bitmap.createBitmap(Sharpness.image, Sharpness.imageWidth, Sharpness.imageHeight, android.graphics.Bitmap.Config.ARGB_8888);

                int scaledWidth, scaledHeight;

                // Scale to 1080 px height for wide crops, otherwise to 1920 px width.
                if(((double)(mCroppedImage.getWidth()) / (double)(mCroppedImage.getHeight()) > 1.7777777777)) {
                    // 1.7777777777 is 16:9. Example: a 3000x1500 crop (2.0) scales by
                    // 1080/1500=0.72 to 2160x1080. A 2000x1500 crop scales by 1920/2000=0.96 to
                    // 1920x1440.
                    scale = (double) (1080) / (double) (mCroppedImage.getHeight());
                } else {
                    scale = (double) (1920) / (double) (mCroppedImage.getWidth());
                }
                scaledWidth = (int) (mCroppedImage.getWidth() * scale);
                scaledHeight = (int) (mCroppedImage.getHeight() * scale);


                // Passing false skips bilinear filtering when scaling.
                mCroppedImage = android.graphics.Bitmap.createScaledBitmap(mCroppedImage, scaledWidth, scaledHeight, false);

                // The last argument is true here and false on the preview paths.
                // ExactRectProcessingDone handles the still in its takePhoto branch.
                new Thread(new DocFinderRunnable(_that, mCroppedImage, mCroppedImage.getWidth(), mCroppedImage.getHeight(), top, right, bottom, left, _docFinder, getDocumentType(), getActivity().getApplicationContext(), true)).start();

            }
        }
    };

    /**
     * Uses the same mapping and crop as jpegCallback. The crop is stored as the side's flash
     * image, the flash is switched off through camera parameters, and the capture finishes with
     * the stored corners and frame.
     */
    Camera.PictureCallback jpegCallbackFinal = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            android.graphics.Bitmap bitmap;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

            int realFrameWidth = getActivity().getWindow().getDecorView().getWidth();
            int realFrameHeight = getActivity().getWindow().getDecorView().getHeight();

            // f and f2 play the same roles as in jpegCallback.
            double f = ((double) realFrameWidth / (double) bitmap.getHeight());
            double f2 = ((double) bitmap.getHeight() * (double) realFrameHeight / (double) realFrameWidth);

            _magicFrame_UL_X = (int) (_magicUI_UL_X / f);
            _magicFrame_UL_Y = (int) (_magicUI_UL_Y / f) - ((int)(f2) - bitmap.getWidth()) / 2;
            _magicFrame_UR_X = (int) (_magicUI_UR_X / f);
            _magicFrame_UR_Y = (int) (_magicUI_UR_Y / f) - ((int)(f2) - bitmap.getWidth()) / 2;
            _magicFrame_LR_X = (int) (_magicUI_LR_X / f);
            _magicFrame_LR_Y = (int) (_magicUI_LR_Y / f) - ((int)(f2) - bitmap.getWidth()) / 2;
            _magicFrame_LL_X = (int) (_magicUI_LL_X / f);
            _magicFrame_LL_Y = (int) (_magicUI_LL_Y / f) - ((int)(f2) - bitmap.getWidth()) / 2;

            int top = _magicFrame_UR_Y;
            int right = bitmap.getHeight() - _magicFrame_UR_X;
            int bottom = _magicFrame_LL_Y;
            int left = bitmap.getHeight() - _magicFrame_LL_X;

            sharpness.cropRotate(bitmap, bitmap.getWidth(), bitmap.getHeight(), top, right, bottom, left);

            android.graphics.Bitmap mCroppedImage = android.graphics.Bitmap.createBitmap(Sharpness.image, Sharpness.imageWidth, Sharpness.imageHeight, android.graphics.Bitmap.Config.ARGB_8888);

            if(_captureSide == CaptureSide.FRONT) {
                ((GenuineIDActivity) getActivity()).setFrontFlashImage(mCroppedImage);
            } else {
                ((GenuineIDActivity) getActivity()).setBackFlashImage(mCroppedImage);
            }

            Camera.Parameters parameters = getCamera().getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            getCamera().setParameters(parameters);

            ((Vibrator) getActivity().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
            // Requires _bitmap, set by an earlier find, to be non-null.
            doAfterRectFound(_UL, _UR, _LR, _LL, _bitmap, _bitmap.getWidth(), _bitmap.getHeight(), mCroppedImage);
        }
    };

    MediaRecorder mediaRecorder = null;

    private void initRecorder(Surface surface) throws IOException {
        CamcorderProfile cpHigh = CamcorderProfile
                .get(CamcorderProfile.QUALITY_HIGH);


        MediaRecorder mediaRecorder = new MediaRecorder();

        mediaRecorder.setPreviewDisplay(surface);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);

        mediaRecorder.setVideoSize(getPreviewWidth(), getPreviewHeight());

        mediaRecorder.setVideoFrameRate(30);
        mediaRecorder.setOutputFile("/storage/emulated/0/test.3gp");

        try {
            mediaRecorder.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "-> done.");
    }

    /**
     * Builds the capture screen. It resets detection flags, adds the preview surface, two text
     * overlays and the manual panel into captureLayout, and configures the guide through
     * setupDocDetectionView. An exception is only logged, and views added before it stay in place.
     */
    public void setView() {
        isFocusing = false;
        isCalculatingSharpness = false;
        doAFullScan = false;
        isDoingFullScan = false;
        found = false;

        try {
            final CameraManager manager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
            final CameraCharacteristics characteristics = manager.getCameraCharacteristics(String.valueOf(0));

            int deviceLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            setLegacy(true);

            ViewGroup decorView = (ViewGroup) ((ViewGroup) getActivity().findViewById(android.R.id.content)).getChildAt(0);
            ViewGroup vCapture = (ViewGroup) mView.findViewById(R.id.captureLayout);

            SurfaceView preview = new SurfaceView(getActivity());
            RelativeLayout.LayoutParams surfaceParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            surfaceParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            preview.setLayoutParams(surfaceParams);

            _topTextView = new DocumentCaptureTopTextView(getActivity());

            _centerTextView = new DocumentCaptureCenterTextView(getActivity());

            LayoutInflater manualInflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // Passing true attaches the inflated panel to vCapture. It stays hidden until the
            // timeout flow shows it.
            manualInflater.inflate(R.layout.view_manual_capture, vCapture, true);

            _manualCaptureView = vCapture.findViewById(R.id.manual_capture);
            _manualCaptureView.setVisibility(View.GONE);

            TextView txtManualCapture = (TextView) _manualCaptureView.findViewById(R.id.manual_capture_text);
            txtManualCapture.setTextColor(((GenuineIDActivity)getActivity()).getFontColor1());

            Button btnOk = (Button) _manualCaptureView.findViewById(R.id.manual_capture_ok);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    _manualCaptureView.setVisibility(View.GONE);

                    ((Button)getActivity().findViewById(R.id.takePhotoBtn)).setVisibility(View.VISIBLE);
                }
            });

            // Each addView at index 0 goes behind earlier children, so the final order from the
            // back is preview, top text, then center text.
            vCapture.addView(_centerTextView, 0);
            vCapture.addView(_topTextView, 0);

            // Creates _touchView, which onStart, onResume and the frame callbacks use.
            setupDocDetectionView(preview);
            vCapture.addView(preview, 0);
        } catch (Exception e) {
            Log.d(TAG, "ERROR");
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Styles the overlays, creates the touch view and hands it to the base class with the preview.
     * It then computes the guide: full display width, with a height from the document aspect
     * ratio, centred vertically. The corners go to the overlay abstraction, the touch view and the
     * center text.
     */
    private void setupDocDetectionView(SurfaceView preview) {
        _topTextView.setPrimaryColor(((GenuineIDActivity) getActivity()).getPrimaryColor());
        _topTextView.setTextFont(((GenuineIDActivity) getActivity()).getTextFont());
        _topTextView.setDocumentType(((GenuineIDActivity) getActivity()).getDocumentType());
        _topTextView.setCaptureSide(((GenuineIDActivity) getActivity()).getCaptureSide());

        _centerTextView.setPrimaryColor(((GenuineIDActivity) getActivity()).getPrimaryColor());

        _touchView = new TouchViewDocumentFinder(getActivity());
        _touchView.setBackgroundColor(((GenuineIDActivity) getActivity()).getBackgroundColor());
        _touchView.setPrimaryColor(((GenuineIDActivity) getActivity()).getPrimaryColor());
        _touchView.setFontColor(((GenuineIDActivity) getActivity()).getFontColor2());
        _touchView.setTextFont(((GenuineIDActivity) getActivity()).getSecondaryTextFont());

        // The MRZ area is drawn only for TD3 with NFC enabled, the case that starts not ready.
        if(((GenuineIDActivity) getActivity()).getEnableNFCPassport() && ((GenuineIDActivity) getActivity()).getDocumentType() == DocumentType.TD3) {
            _touchView.setShowMRZArea(true);
        }

        Button takePhotoBtn = (Button) getActivity().findViewById(R.id.takePhotoBtn);
        ((GenuineIDActivity)getActivity()).renderPhotoButton(takePhotoBtn);

        super.setupView(preview, _touchView);

        if(getDocumentType() == DocumentType.TD1) {
            _ratioX = (int) Math.round(Config.getWidthMM(DocumentType.TD1) * 100.0);
            _ratioY = (int) Math.round(Config.getHeightMM(DocumentType.TD1) * 100.0);
        } else if(getDocumentType() == DocumentType.TD3) {
            // TD1 and TD3 take their size from Config. Every other type uses 15000 by 10000, which
            // is 3:2.
            _ratioX = (int) Math.round(Config.getWidthMM(DocumentType.TD3) * 100.0);
            _ratioY = (int) Math.round(Config.getHeightMM(DocumentType.TD3) * 100.0);
        } else {
            _ratioX = (int) Math.round(150.0 * 100.0);
            _ratioY = (int) Math.round(100.0 * 100.0);
        }

        Display mdisp = getActivity().getWindowManager().getDefaultDisplay();
        Point mdispSize = new Point();
        mdisp.getRealSize(mdispSize);

        // Been calculated with ratio values.
        int halfDistance = ((mdispSize.x * _ratioY / _ratioX) / 2);

        _magicUI_UL_X = 0;
        _magicUI_UL_Y = (mdispSize.y / 2 - halfDistance);

        _magicUI_UR_X = mdispSize.x;
        _magicUI_UR_Y = (mdispSize.y / 2 - halfDistance);

        _magicUI_LR_X = mdispSize.x;

        _magicUI_LR_Y = (mdispSize.y / 2 + halfDistance);

        _magicUI_LL_X = 0;
        _magicUI_LL_Y = (mdispSize.y / 2 + halfDistance);

        // Insets are 7.5% of the guide width for X and of its height for Y. Example: a 1080x720
        // guide at y 810 gives insets 81 and 54, so the expected UL corner is (81, 864).
        _magicUIExpected_UL_X = (int) ((_magicUI_UL_X) + (float) ((_magicUI_UR_X - _magicUI_UL_X)) * 0.075f);
        _magicUIExpected_UL_Y = (int) ((_magicUI_UL_Y) + (float) ((_magicUI_LL_Y - _magicUI_UL_Y)) * 0.075f);

        _magicUIExpected_UR_X = (int) ((_magicUI_UR_X) - (float) ((_magicUI_UR_X - _magicUI_UL_X)) * 0.075f);
        _magicUIExpected_UR_Y = (int) ((_magicUI_UR_Y) + (float) ((_magicUI_LR_Y - _magicUI_UR_Y)) * 0.075f);

        _magicUIExpected_LR_X = (int) ((_magicUI_LR_X) - (float) ((_magicUI_UR_X - _magicUI_UL_X)) * 0.075f);
        _magicUIExpected_LR_Y = (int) ((_magicUI_LR_Y) - (float) ((_magicUI_LR_Y - _magicUI_UR_Y)) * 0.075f);

        _magicUIExpected_LL_X = (int) ((_magicUI_LL_X) + (float) ((_magicUI_UR_X - _magicUI_UL_X)) * 0.075f);
        _magicUIExpected_LL_Y = (int) ((_magicUI_LL_Y) - (float) ((_magicUI_LR_Y - _magicUI_UR_Y)) * 0.075f);

        _documentAbstraction.setULX(_magicUI_UL_X);
        _documentAbstraction.setULY(_magicUI_UL_Y);

        _documentAbstraction.setURX(_magicUI_UR_X);
        _documentAbstraction.setURY(_magicUI_UR_Y);

        _documentAbstraction.setLRX(_magicUI_LR_X);
        _documentAbstraction.setLRY(_magicUI_LR_Y);

        _documentAbstraction.setLLX(_magicUI_LL_X);
        _documentAbstraction.setLLY(_magicUI_LL_Y);

        // Runs after all eight corners are set.
        _documentAbstraction.configureOverlay();

        if(_touchView != null) {
            _touchView._documentType = getDocumentType();
            _touchView._page = getCaptureSide();
            _touchView.ul_X = _magicUI_UL_X;
            _touchView.ul_Y = _magicUI_UL_Y;
            _touchView.ur_X = _magicUI_UR_X;
            _touchView.ur_Y = _magicUI_UR_Y;
            _touchView.lr_X = _magicUI_LR_X;
            _touchView.lr_Y = _magicUI_LR_Y;
            _touchView.ll_X = _magicUI_LL_X;
            _touchView.ll_Y = _magicUI_LL_Y;
            _touchView.setDocumentAbstraction(_documentAbstraction);
            // Initial overlay state: only the frame hint is shown. The steady hint appears while
            // the finder runs.
            _touchView.textCloser = getString(R.string.near);
            _touchView.textSteady = getString(R.string.dont_move);
            _touchView.showTextFrame = true;
            _touchView.showTextCloser = false;
            _touchView.showTextSteady = false;
            _touchView.invalidate();
        }

        if(_centerTextView != null) {
            // The center text is told the guide's top and bottom, using the LR Y as the bottom.
            _centerTextView.ul_Y = _magicUI_UL_Y;
            _centerTextView.ll_Y = _magicUI_LR_Y;
        }
    }

    /**
     * Maps guide corners from screen pixels to preview-frame pixels with the jpegCallback formula,
     * using preview width and height. Example: screen 1080x1920 and preview 1920x1080 give f=1,
     * f2=1920 and offset 0, so frame Y equals screen Y.
     */
    private void setUIFrame() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int realFrameWidth = getActivity().getWindow().getDecorView().getWidth();
        int realFrameHeight = getActivity().getWindow().getDecorView().getHeight();

        double f = ((double) realFrameWidth / (double) getPreviewHeight());
        double f2 = ((double) getPreviewHeight() * (double) realFrameHeight / (double) realFrameWidth);

        _magicFrame_UL_X = (int) (_magicUI_UL_X / f);
        _magicFrame_UL_Y = (int) (_magicUI_UL_Y / f) - ((int)(f2) - getPreviewWidth()) / 2;
        _magicFrame_UR_X = (int) (_magicUI_UR_X / f);
        _magicFrame_UR_Y = (int) (_magicUI_UR_Y / f) - ((int)(f2) - getPreviewWidth()) / 2;
        _magicFrame_LR_X = (int) (_magicUI_LR_X / f);
        _magicFrame_LR_Y = (int) (_magicUI_LR_Y / f) - ((int)(f2) - getPreviewWidth()) / 2;
        _magicFrame_LL_X = (int) (_magicUI_LL_X / f);
        _magicFrame_LL_Y = (int) (_magicUI_LL_Y / f) - ((int)(f2) - getPreviewWidth()) / 2;
    }

    boolean isFocusing = false;
    boolean isCalculatingSharpness = false;
    boolean doAFullScan = false;
    boolean isDoingFullScan = false;

    /**
     * found stops every further search and makes the timeout runnable do nothing. ready true sends
     * frames to document finding; false sends them to MRZ finding.
     */
    private boolean found = false;
    private boolean ready = false;
    public boolean back = false;

    /**
     * Busy flags: each is set before its worker starts and cleared by its callback, so at most one
     * search of each kind runs.
     */
    public boolean isFindingRect = false;
    public boolean isFindingMrz = false;
    public boolean isOcrMrz = false;

    private boolean start = true;

    /**
     * _takeFrameWithFlash is set by a delayed runnable once the flash has warmed up. _lastFrame
     * latches the second flash branch of onPreviewFrame until onStop.
     */
    private boolean _takeFrameWithFlash = false;
    private boolean _lastFrame = false;

    /**
     * Toggled only by onPreviewFrame(Image).
     */
    boolean _allowProcessingFrame = true;

    /**
     * Corners and frame of the latest find, passed to doAfterRectFound. Corners are in finder
     * coordinates of _bitmap.
     */
    private Point2D _UL = new Point2D();
    private Point2D _UR = new Point2D();
    private Point2D _LR = new Point2D();
    private Point2D _LL = new Point2D();

    private Bitmap _bitmap = null;

    /**
     * Preview callback that routes each frame by phase. It grabs a flash frame and requests a
     * still when a photo is requested; grabs a flash frame and finishes when a flash is pending
     * without a photo request; otherwise, outside the photo phase, runs sharpness plus document
     * finding when ready, or MRZ finding when not.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (_allowed || _takeFrameWithFlash) {

            byte[] data_Modified = data;

            // Frames from the device whose name matches are rotated 180 degrees before any crop.
            if(Utils.getDeviceName().equals("LGE Nexus 5X")) {
                android.util.Log.d(TAG, "device with rotated camera: " + Utils.getDeviceName());
                int width = this.getPreviewWidth();
                int height = this.getPreviewHeight();
                data_Modified = Encoding.rotateYUV420Degree180(data, height, width);
            }

            // Once the flash has warmed up in the photo phase, only the first frame is grabbed.
            // flashFrameGrabbed latches this. It is reset in onStart and by the retry dialog.
            if(_takeFrameWithFlash && _takePhotoPhase && _takePhoto && !flashFrameGrabbed) {
                flashFrameGrabbed = true;

                // Refreshes the frame margins from the current guide before cropping.
                setUIFrame();

                int top = _magicFrame_UR_Y;
                int right = getPreviewHeight() - _magicFrame_UR_X;
                int bottom = _magicFrame_LL_Y;
                int left = getPreviewHeight() - _magicFrame_LL_X;

                // The crop lands in the static Sharpness image and is copied into a Bitmap at
                // once.
                sharpness.getBitmapFromBytes(data_Modified, getPreviewWidth(), getPreviewHeight(), top, right, bottom, left);

                _flashBitmap = android.graphics.Bitmap.createBitmap(Sharpness.image, sharpness.imageWidth, sharpness.imageHeight, android.graphics.Bitmap.Config.ARGB_8888);

                // Turn the flash off, then take the photo after a delay.
                flashOff();
                // The still is requested 500 ms after the flash goes off, from a UI-thread
                // handler. Its JPEG goes to jpegCallback.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                takePhoto();
                            }
                        }, 500);
                    }
                });
            }

            // Runs at most once until onStop clears _lastFrame, when a flash grab is pending and
            // no photo is requested. It crops the flash-lit frame and finishes at once with the
            // stored corners and frame.
            if(_takeFrameWithFlash && !_lastFrame && !_takePhoto) {
                _lastFrame = true;

                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

                int realFrameWidth = getActivity().getWindow().getDecorView().getWidth();
                int realFrameHeight = getActivity().getWindow().getDecorView().getHeight();

                // Same mapping as setUIFrame, written out inline.
                double f = ((double) realFrameWidth / (double) getPreviewHeight());
                double f2 = ((double) getPreviewHeight() * (double) realFrameHeight / (double) realFrameWidth);

                _magicFrame_UL_X = (int) (_magicUI_UL_X / f);
                _magicFrame_UL_Y = (int) (_magicUI_UL_Y / f) - ((int) (f2) - getPreviewWidth()) / 2;
                _magicFrame_UR_X = (int) (_magicUI_UR_X / f);
                _magicFrame_UR_Y = (int) (_magicUI_UR_Y / f) - ((int) (f2) - getPreviewWidth()) / 2;
                _magicFrame_LR_X = (int) (_magicUI_LR_X / f);
                _magicFrame_LR_Y = (int) (_magicUI_LR_Y / f) - ((int) (f2) - getPreviewWidth()) / 2;
                _magicFrame_LL_X = (int) (_magicUI_LL_X / f);
                _magicFrame_LL_Y = (int) (_magicUI_LL_Y / f) - ((int) (f2) - getPreviewWidth()) / 2;

                int top = _magicFrame_UR_Y;
                int right = getPreviewHeight() - _magicFrame_UR_X;
                int bottom = _magicFrame_LL_Y;
                int left = getPreviewHeight() - _magicFrame_LL_X;

                sharpness.getBitmapFromBytes(data_Modified, getPreviewWidth(), getPreviewHeight(), top, right, bottom, left);

                _flashBitmap = android.graphics.Bitmap.createBitmap(Sharpness.image, sharpness.imageWidth, sharpness.imageHeight, android.graphics.Bitmap.Config.ARGB_8888);

                flashOff();

                ((Vibrator) getActivity().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
                doAfterRectFound(_UL, _UR, _LR, _LL, _bitmap, _bitmap.getWidth(), _bitmap.getHeight(), _flashBitmap);
            }

            // Automatic detection runs only outside the photo phase and while isFocusing() is
            // false.
            if (!_takePhotoPhase) {
                if (!isFocusing()) {
                    // Document finding needs ready and no search in flight. The steady hint
                    // replaces the frame hint while the finder runs.
                    if (!found && ready && !isFindingRect) {
                        isFindingRect = true;
                        _touchView.showTextSteady = true;
                        _touchView.showTextFrame = false;
                        _touchView.showTextCloser = false;

                        setUIFrame();

                        int top = _magicFrame_UR_Y;
                        int right = getPreviewHeight() - _magicFrame_UR_X;
                        int bottom = _magicFrame_LL_Y;
                        int left = getPreviewHeight() - _magicFrame_LL_X;

                        // The stored resolution here is the preview size, not a still size.
                        if(_captureSide == CaptureSide.FRONT) {
                            ((GenuineIDActivity) getActivity()).setFrontSensorResolution(getPreviewWidth() + " x " + getPreviewHeight());
                        } else {
                            ((GenuineIDActivity) getActivity()).setBackSensorResolution(getPreviewWidth() + " x " + getPreviewHeight());
                        }

                        sharpness.getBitmapFromBytes(data_Modified, getPreviewWidth(), getPreviewHeight(), top, right, bottom, left);
                        android.graphics.Bitmap sharpnessBitmap = android.graphics.Bitmap.createBitmap(Sharpness.image, sharpness.imageWidth, sharpness.imageHeight, android.graphics.Bitmap.Config.ARGB_8888);

                        // Scores the crop and leaves the verdict in Sharpness.issharp.
                        sharpness.processFrameBitmap(sharpnessBitmap, getPreviewWidth(), getPreviewHeight(), top, right, bottom, left);

                        // Only sharp crops reach the finder. A blurry crop frees the slot for the
                        // next frame and, once time is up, switches to manual capture.
                        if (sharpness.issharp) {
                            // The finder receives the preview dimensions and guide margins along
                            // with the cropped bitmap.
                            new Thread(new DocFinderRunnable(this, sharpnessBitmap, super.getPreviewWidth(), getPreviewHeight(), top, right, bottom, left, _docFinder, getDocumentType(), getActivity().getApplicationContext(), false)).start();
                        } else {
                            isFindingRect = false;

                            if(_timeIsUp) {
                                photoHandler();
                            }
                        }
                    } else if(!found && !ready && !isFindingMrz && !isOcrMrz) {
                        // MRZ finding runs while ready is false and neither MRZ stage is busy. The
                        // worker gets the raw bytes, the guide margins and the document type.
                        isFindingMrz = true;

                        setUIFrame();

                        int top = _magicFrame_UR_Y;
                        int right = getPreviewHeight() - _magicFrame_UR_X;
                        int bottom = _magicFrame_LL_Y;
                        int left = getPreviewHeight() - _magicFrame_LL_X;

                        Thread mrzFindThread = new Thread(new MRZFindRunnable(this, data, getPreviewWidth(), getPreviewHeight(), top, right, bottom, left, _docFinder, getActivity().getApplicationContext(), getActivity(), _documentType));
                        mrzFindThread.setPriority(Thread.MAX_PRIORITY);
                        mrzFindThread.start();
                    }
                } else if(_timeIsUp) {
                    // While focusing, a pending timeout still switches to manual capture.
                    photoHandler();
                }
            } else {
                // In the photo phase frames are only logged while no photo is requested.
                if(!_takePhoto) {
                    Log.d(TAG, "take photo camera 1");
                }
            }
        }
    }

    /**
     * Preview callback for Image frames. The runnable is called directly on this thread, so
     * _allowProcessingFrame is back to true before the method returns.
     */
    @Override
    public void onPreviewFrame(Image frame, int width, int height) {
        if(_allowProcessingFrame) {
            _allowProcessingFrame = false;

            android.os.Handler handler = new Handler();
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    _allowProcessingFrame = true;
                }
            };

            r.run();
        }
    }
    /**
     * Flash-lit crop of the guide area, set by the flash branches of onPreviewFrame.
     */
    private Bitmap _flashBitmap = null;
    /**
     * Frame of a found TD1 kept while its MRZ is read. MrzOcrDone and MrzFindingDone start the
     * flash capture on it.
     */
    private Bitmap _storedFrameDocumentFound = null;

    /**
     * Sharpness callback. When the static Sharpness.issharp is set and no search is in flight, it
     * clears DocFinder's corners and starts the finder with margins from the stored frame corners;
     * otherwise it clears processing.
     */
    @Override
    public void SharpnessProcessingDone(Bitmap frame, int width, int height, boolean isSharp) {
        if(Sharpness.issharp) {
            if(!isFindingRect) {
                isFindingRect = true;

                // Zeroed so a failed search leaves e_ul_x at 0, which ExactRectProcessingDone
                // treats as nothing found.
                DocFinder.e_ul_x = 0;
                DocFinder.e_ul_y = 0;
                DocFinder.e_ur_x = 0;
                DocFinder.e_ur_y = 0;
                DocFinder.e_lr_x = 0;
                DocFinder.e_lr_y = 0;
                DocFinder.e_ll_x = 0;
                DocFinder.e_ll_y = 0;

                try {

                    int top = _magicFrame_UR_Y;
                    // Right and left are measured back from getFrameWidth().
                    int right = getFrameWidth() - _magicFrame_UR_X;
                    int bottom = _magicFrame_LL_Y;
                    int left = getFrameWidth() - _magicFrame_LL_X;

                    Thread thread = new Thread(new DocFinderRunnable(this, frame, width, height, top, right, bottom, left, _docFinder, getDocumentType(), getActivity().getApplicationContext(), false));
                    thread.start();

                } catch (OutOfMemoryError e) {
                    android.util.Log.e(TAG, "out of memory... :/");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {
            setProcessing(false);
        }

        // Cleared whatever the outcome, so a new sharpness pass may begin.
        isCalculatingSharpness = false;
    }

    /**
     * Finder callback. With takePhoto it works on the UI thread: it scores the corners, records
     * them with the frame, then either checks for an MRZ (manual mode with NFC for this type) or
     * finishes. In the photo phase a preview result only frees the finder. Otherwise a found
     * preview document starts MRZ reading (TD1 with NFC) or the flash capture.
     */
    @Override
    public void ExactRectProcessingDone(Bitmap frame, int width, int height, boolean isFound, boolean takePhoto) {
        if(takePhoto) { // The crop of the still picture.
            if(getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int factor = (_touchView.ur_X - _touchView.ul_X) / 4;

                        // Nothing is done if the activity or its window manager has gone.
                        if(getActivity() == null || getActivity().getWindowManager() == null) {
                            // We lost it!
                        } else {
                            Display newDisplay = getActivity().getWindowManager().getDefaultDisplay();
                            Point size = new Point();
                            newDisplay.getRealSize(size);
                            // scale maps frame X to screen pixels. h is the screen height expressed
                            // in frame units. Found Y values are scaled by it, shifted down by the
                            // guide frame's top and by half the mismatch between h and the frame
                            // height. That half uses integer division. Each corner is then
                            // compared with its inset expected corner, with microfactor set to
                            // 1/12 of the guide width.
                            double scale = size.x / (double) getFrameWidth();
                            double h = ((double) getFrameWidth() * (double) size.y / (double) size.x);
                            int microfactor = (_magicUI_UR_X - _magicUI_UL_X) / 12;

                            // Example: frame 1920x1080 and screen 1080x2340 give scale 0.5625, h
                            // 4160, offset |4160-1080|/2 = 1540 and microfactor 90. A found y of
                            // 100 then maps to guide top + 56 + 1540.
                            _touchView.ul = GenuineIDHelper.isInCircle(_magicUIExpected_UL_X, _magicUIExpected_UL_Y, (int) ((double) DocFinder.e_ul_x * scale), _magicUI_UL_Y + (int) ((double) DocFinder.e_ul_y * scale + Math.abs((int) h - getFrameHeight()) / 2), microfactor);
                            _touchView.ur = GenuineIDHelper.isInCircle(_magicUIExpected_UR_X, _magicUIExpected_UR_Y, (int) ((double) DocFinder.e_ur_x * scale), _magicUI_UL_Y + (int) ((double) DocFinder.e_ur_y * scale + Math.abs((int) h - getFrameHeight()) / 2), microfactor);
                            _touchView.lr = GenuineIDHelper.isInCircle(_magicUIExpected_LR_X, _magicUIExpected_LR_Y, (int) ((double) DocFinder.e_lr_x * scale), _magicUI_UL_Y + (int) ((double) DocFinder.e_lr_y * scale + Math.abs((int) h - getFrameHeight()) / 2), microfactor);
                            _touchView.ll = GenuineIDHelper.isInCircle(_magicUIExpected_LL_X, _magicUIExpected_LL_Y, (int) ((double) DocFinder.e_ll_x * scale), _magicUI_UL_Y + (int) ((double) DocFinder.e_ll_y * scale + Math.abs((int) h - getFrameHeight()) / 2), microfactor);
                            _touchView.invalidate();

                            // Marks the document found, which stops further searches and voids the
                            // timeout.
                            found = true;
                            Point2D UL = new Point2D(DocFinder.e_ul_x, DocFinder.e_ul_y);
                            Point2D UR = new Point2D(DocFinder.e_ur_x, DocFinder.e_ur_y);
                            Point2D LR = new Point2D(DocFinder.e_lr_x, DocFinder.e_lr_y);
                            Point2D LL = new Point2D(DocFinder.e_ll_x, DocFinder.e_ll_y);

                            // False once the user tapped the take-photo button.
                            boolean automaticCapture = !alreadyPhotoTaken;

                            // Store some vars.
                            if(_captureSide == CaptureSide.FRONT) {
                                ((GenuineIDActivity) getActivity()).setFrontAutomaticCapture(automaticCapture + "");
                                ((GenuineIDActivity) getActivity()).setFrontSharpnessValue("");
                                ((GenuineIDActivity) getActivity()).setFrontFrameULX(((int) UL.x()) + "");
                                ((GenuineIDActivity) getActivity()).setFrontFrameULY(((int) UL.y()) + "");
                                ((GenuineIDActivity) getActivity()).setFrontFrameURX(((int) UR.x()) + "");
                                ((GenuineIDActivity) getActivity()).setFrontFrameURY(((int) UR.y()) + "");
                                ((GenuineIDActivity) getActivity()).setFrontFrameLRX(((int) LR.x()) + "");
                                ((GenuineIDActivity) getActivity()).setFrontFrameLRY(((int) LR.y()) + "");
                                ((GenuineIDActivity) getActivity()).setFrontFrameLLX(((int) LL.x()) + "");
                                ((GenuineIDActivity) getActivity()).setFrontFrameLLY(((int) LL.y()) + "");

                                // The frame is stored as Base64 at Config.LowCompression, as a
                                // bitmap, and by width and height.
                                String imgEncoded = ImageUtils.convertToBase64(frame, Config.LowCompression);
                                ((GenuineIDActivity) getActivity()).setFrontOriginalFrame(imgEncoded);
                                ((GenuineIDActivity) getActivity()).setFrontExperimentalImage(frame);

                                ((GenuineIDActivity) getActivity()).setFrontOriginalFrameWidth(frame.getWidth());
                                ((GenuineIDActivity) getActivity()).setFrontOriginalFrameHeight(frame.getHeight());
                            } else {
                                ((GenuineIDActivity) getActivity()).setBackAutomaticCapture(automaticCapture + "");
                                ((GenuineIDActivity) getActivity()).setBackSharpnessValue("");
                                ((GenuineIDActivity) getActivity()).setBackFrameULX(((int) UL.x()) + "");
                                ((GenuineIDActivity) getActivity()).setBackFrameULY(((int) UL.y()) + "");
                                ((GenuineIDActivity) getActivity()).setBackFrameURX(((int) UR.x()) + "");
                                ((GenuineIDActivity) getActivity()).setBackFrameURY(((int) UR.y()) + "");
                                ((GenuineIDActivity) getActivity()).setBackFrameLRX(((int) LR.x()) + "");
                                ((GenuineIDActivity) getActivity()).setBackFrameLRY(((int) LR.y()) + "");
                                ((GenuineIDActivity) getActivity()).setBackFrameLLX(((int) LL.x()) + "");
                                ((GenuineIDActivity) getActivity()).setBackFrameLLY(((int) LL.y()) + "");

                                String imgEncoded = ImageUtils.convertToBase64(frame, Config.LowCompression);
                                ((GenuineIDActivity) getActivity()).setBackOriginalFrame(imgEncoded);
                                ((GenuineIDActivity) getActivity()).setBackExperimentalImage(frame);

                                ((GenuineIDActivity) getActivity()).setBackOriginalFrameWidth(frame.getWidth());
                                ((GenuineIDActivity) getActivity()).setBackOriginalFrameHeight(frame.getHeight());
                            }

                            // Kept for doAfterRectFound, here and later in MrzOcrDone's manual
                            // branch.
                            _UL = UL;
                            _UR = UR;
                            _LR = LR;
                            _LL = LL;

                            _bitmap = frame;

                            // Manual mode needs an MRZ when NFC is enabled for the document type:
                            // a detector run on the still decides between OCR and a retry.
                            if(_manualMode && ((((GenuineIDActivity) getActivity()).getEnableNFCPassport() && ((GenuineIDActivity) getActivity()).getDocumentType() == DocumentType.TD3) || (((GenuineIDActivity) getActivity()).getEnableNFCIDDL() && ((GenuineIDActivity) getActivity()).getDocumentType() == DocumentType.TD1))) {
                                // Just look for MRZ, but doesn't OCR it!
                                TFDetector tfDetector = DocFinder.getTFDetector();
                                int result = tfDetector.run(frame, frame.getWidth(), frame.getHeight(), 64, 64, 4, getActivity(), false);

                                // 3 and -1 mean no MRZ, the same codes that end a search in
                                // MrzFindingDone.
                                if(result == 3 || result == -1) {
                                    // Fail
                                    ((Vibrator) getActivity().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
                                    _mrzFailCounter++;

                                    // Failures 1 and 2 show the retry dialog. The third finishes
                                    // without MRZ data and with _flashBitmap.
                                    if(_mrzFailCounter <= 2) {
                                        failButRepeatProcess();
                                    } else {
                                        doAfterRectFound(_UL, _UR, _LR, _LL, _bitmap, _bitmap.getWidth(), _bitmap.getHeight(), _flashBitmap);
                                    }
                                } else {
                                    // We found MRZ, OCR it!

                                    Thread mrzOcrThread = new Thread(new MRZOCRRunnable(_that, frame, ((GenuineIDActivity)getActivity()).getApi(), true, false));
                                    mrzOcrThread.setPriority(Thread.MAX_PRIORITY);
                                    mrzOcrThread.start();
                                }
                            } else {
                                ((Vibrator) getActivity().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
                                // Without an MRZ requirement the still finishes straight away.
                                doAfterRectFound(_UL, _UR, _LR, _LL, _bitmap, _bitmap.getWidth(), _bitmap.getHeight(), _flashBitmap);
                            }
                        }
                    }
                });
            }
        } else if(_takePhotoPhase) {
            // Preview finder results during the photo phase are dropped, and only the busy flag is
            // cleared.
            isFindingRect = false;

            if(_timeIsUp) {
                photoHandler();
            }
        } else {
            // A zero upper-left coordinate means the finder found nothing. The corners are zeroed
            // before each search, in SharpnessProcessingDone.
            if (DocFinder.e_ul_x == 0 || DocFinder.e_ul_y == 0) {

                // Nothing found, so only a pending timeout acts.
                if(_timeIsUp) {
                    photoHandler();
                }
            } else {
                // Is a DR or PP?
                if(_documentType == DocumentType.TD1 && ((GenuineIDActivity) getActivity()).getEnableNFCIDDL()) {
                    // We're going to read MRZ.
                    ready = false;
                    // The frame is kept for MrzOcrDone, and ready=false sends the next frames to
                    // MRZ finding.
                    _storedFrameDocumentFound = frame;
                } else {
                    if(!_takePhotoPhase) {
                        // Marks the document found, then starts the flash capture on this frame.
                        found = true;
                        documentFoundStartFlashImageCapturing(frame);
                    }
                }
            }

            // Frees the finder for the next sharp frame in both outcomes.
            isFindingRect = false;
        }
    }

    /**
     * Enters the photo phase, which stops automatic detection, then shows the manual-capture UI.
     */
    private void photoHandler() {
        _takePhoto = true;
        _takePhotoPhase = true;

        showPhotoHandler();
    }

    /**
     * Records corners and frame for the side through the Mrz-prefixed setters. It then stops
     * normal frame processing, lights the flash and, after _flashDelay ms, arms the flash-grab
     * branch of onPreviewFrame. frame must be non-null, since its size and Base64 form are read.
     */
    private void documentFoundStartFlashImageCapturing(Bitmap frame) {
        // Corners are read from DocFinder's static fields at call time, so they hold whatever the
        // latest finder run left there.
        Point2D UL = new Point2D(DocFinder.e_ul_x, DocFinder.e_ul_y);
        Point2D UR = new Point2D(DocFinder.e_ur_x, DocFinder.e_ur_y);
        Point2D LR = new Point2D(DocFinder.e_lr_x, DocFinder.e_lr_y);
        Point2D LL = new Point2D(DocFinder.e_ll_x, DocFinder.e_ll_y);

        if(_captureSide == CaptureSide.FRONT) {
            ((GenuineIDActivity) getActivity()).setFrontAutomaticCapture("true");
            ((GenuineIDActivity) getActivity()).setFrontSharpnessValue("");
            ((GenuineIDActivity) getActivity()).setMrzFrontFrameULX(((int) UL.x()) + "");
            ((GenuineIDActivity) getActivity()).setMrzFrontFrameULY(((int) UL.y()) + "");
            ((GenuineIDActivity) getActivity()).setMrzFrontFrameURX(((int) UR.x()) + "");
            ((GenuineIDActivity) getActivity()).setMrzFrontFrameURY(((int) UR.y()) + "");
            ((GenuineIDActivity) getActivity()).setMrzFrontFrameLRX(((int) LR.x()) + "");
            ((GenuineIDActivity) getActivity()).setMrzFrontFrameLRY(((int) LR.y()) + "");
            ((GenuineIDActivity) getActivity()).setMrzFrontFrameLLX(((int) LL.x()) + "");
            ((GenuineIDActivity) getActivity()).setMrzFrontFrameLLY(((int) LL.y()) + "");

            String imgEncoded = ImageUtils.convertToBase64(frame, Config.LowCompression);
            ((GenuineIDActivity) getActivity()).setFrontOriginalFrame(imgEncoded);
            ((GenuineIDActivity) getActivity()).setFrontExperimentalImage(frame);

            ((GenuineIDActivity) getActivity()).setFrontOriginalFrameWidth(frame.getWidth());
            ((GenuineIDActivity) getActivity()).setFrontOriginalFrameHeight(frame.getHeight());
        } else {
            ((GenuineIDActivity) getActivity()).setBackAutomaticCapture("true");
            ((GenuineIDActivity) getActivity()).setBackSharpnessValue("");
            ((GenuineIDActivity) getActivity()).setMrzBackFrameULX(((int) UL.x()) + "");
            ((GenuineIDActivity) getActivity()).setMrzBackFrameULY(((int) UL.y()) + "");
            ((GenuineIDActivity) getActivity()).setMrzBackFrameURX(((int) UR.x()) + "");
            ((GenuineIDActivity) getActivity()).setMrzBackFrameURY(((int) UR.y()) + "");
            ((GenuineIDActivity) getActivity()).setMrzBackFrameLRX(((int) LR.x()) + "");
            ((GenuineIDActivity) getActivity()).setMrzBackFrameLRY(((int) LR.y()) + "");
            ((GenuineIDActivity) getActivity()).setMrzBackFrameLLX(((int) LL.x()) + "");
            ((GenuineIDActivity) getActivity()).setMrzBackFrameLLY(((int) LL.y()) + "");

            String imgEncoded = ImageUtils.convertToBase64(frame, Config.LowCompression);
            ((GenuineIDActivity) getActivity()).setBackOriginalFrame(imgEncoded);
            ((GenuineIDActivity) getActivity()).setBackExperimentalImage(frame);

            ((GenuineIDActivity) getActivity()).setBackOriginalFrameWidth(frame.getWidth());
            ((GenuineIDActivity) getActivity()).setBackOriginalFrameHeight(frame.getHeight());
        }

        // From here onPreviewFrame ignores frames until the delayed runnable below sets
        // _takeFrameWithFlash.
        _allowed = false;

        flashOn();

        _UL = UL;
        _UR = UR;
        _LR = LR;
        _LL = LL;

        _bitmap = frame;

        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _centerTextView.setHoldStill(true);
                    _centerTextView.invalidate();

                    // After _flashDelay ms all three flags are armed together. The next preview
                    // frame then takes the flash-frame branch, and the _lastFrame branch is skipped
                    // because _takePhoto is true.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            _takePhoto = true;
                            _takePhotoPhase = true;
                            _takeFrameWithFlash = true;
                        }
                    }, _flashDelay);
                }
            });
        }
    }

    public abstract void back();
    /**
     * Final hand-off of a capture: corners in the coordinates of frame, its size, and the
     * flash-lit crop, or the flash still when called from jpegCallbackFinal.
     */
    protected abstract void doAfterRectFound(Point2D ul, Point2D ur, Point2D lr, Point2D ll, Bitmap frame, int width, int height, Bitmap bitmapFlash);
}
