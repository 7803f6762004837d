/*
 * Runs a camera face-capture flow in which each preview frame passed to onPreviewFrame advances a
 * state machine held in _state and starts background threads for face finding, face matching,
 * smile detection and blink detection. Those threads report back through FaceProcessingDone,
 * FaceMatchingDone, SmileProcessingDone and BlinkProcessingDone, which update shared flags, the
 * overlay and the hosting activity. Once an ISO-conform face is found, a liveness check asks
 * randomly for a blink or a smile first and the other second, while face matching runs in parallel
 * on later frames. Three handler-driven countdowns (iso, blink, smile) tick once a second, and
 * when one reaches -1 the next frame closes the attempt. Each attempt's outcome is collected in
 * _currentRunState and appended to the activity's result runs before a subclass's
 * OnFaceDetectionDone or a failure path is called.
 */
package com.talretor.mobile.capture.facedetection;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talretor.genuineidmobilecore.controller.GenuineIDBaseCameraFragment;
import com.talretor.genuineidmobilecore.utils.ImageUtils;
import com.talretor.mobile.capture.R;
import com.talretor.mobile.capture.configuration.Config;
import com.talretor.mobile.capture.controller.GenuineIDActivity;
import com.talretor.mobile.capture.nativecode.Face;
import com.talretor.mobile.capture.tf.TFDetector;
import com.talretor.mobile.capture.view.FaceOverlay;
import com.talretor.mobile.capture.view.TouchViewDocumentFinder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses supply OnFaceDetectionDone. The camera plumbing (setupView, getPreviewWidth,
 * setCameraId) comes from the base camera fragment, and the callbacks from GenuineIDFaceCallback
 * are implemented below.
 */
public abstract class GenuineIDFaceBaseFragment extends GenuineIDBaseCameraFragment implements GenuineIDFaceCallback {

    /**
     * States are rendered by stateChanged. The _1 variants are the first liveness challenge and
     * the _2 variants the second. THANKYOU and IDLE pause frame handling until a countdown ends,
     * and then the state switches to _nextState.
     */
    public enum State {
        BEGIN, FAIL, IDLE, THANKYOU, FIND_FACE, DETECT_SMILE_1, DETECT_SMILE_2, DETECT_BLINK_1, DETECT_BLINK_2, MATCHFAIL, EPICMATCHFAIL, LIGHT
    };

    /**
     * Shown on the overlay through setPhase. FACERECOGNITION lasts until an ISO-conform face is
     * found, startLivenessCheck switches to LIVENESSDETECTION, and FINAL is set once both smile
     * and blink have succeeded.
     */
    public enum Phase {
        FACERECOGNITION, LIVENESSDETECTION, FINAL
    }

    private static final String TAG = "GenuineIDFBFragment";
    FaceOverlay _faceOverlay;
    SurfaceView _surfaceView;

    /**
     * Attempt counter copied from the activity in onCreateView. Failure handlers show the tutorial
     * screen while it is at most 1 and assemble failed data once it is higher. Tutorial clicks
     * increment it and startFace resets it to 0.
     */
    int _faceRuns = 0;

    /**
     * Durations in milliseconds passed to Vibrator.vibrate. The long one marks a detection success
     * or a final failure, and the short one marks a button press.
     */
    int vibratorLong = 500;
    int vibratorShort = 20;

    /**
     * Created in initializeFaceDetection from model file names and handed to the detection
     * runnables. The iso detector is used only for face finding, the others only for their
     * challenge.
     */
    TFDetector _isoTFDetector = null;
    TFDetector _smileTFDetector = null;
    TFDetector _blinkTFDetector = null;
    /**
     * One JSON object per attempt, keyed "run", "iso", "tracking", "blink" and "smile". It is
     * appended to the activity's array and replaced with a fresh object whenever an attempt
     * closes, so later puts go to the next attempt.
     */
    JSONArray _resultRuns = new JSONArray();
    JSONObject _currentRunState = new JSONObject();

    Button _retryBtn = null;
    Button _abortBtn = null;

    /**
     * The cropped face from the ISO-conform detection pass, delivered to OnFaceDetectionDone. The
     * backup field holds the uncropped image of the latest detection pass and stands in when no
     * cropped face exists.
     */
    Bitmap isoFaceImage = null;
    Bitmap backupIsoFaceImage = null;

    /**
     * Read and written from the frame thread, the UI thread and the worker callbacks. stateChanged
     * re-reads _state when its UI runnable runs.
     */
    Phase _phase = Phase.FACERECOGNITION;
    State _state = State.BEGIN;
    /**
     * The state entered once thankYouCounter or idleCounter counts down to zero in onPreviewFrame.
     */
    State _nextState = State.FIND_FACE;
    Face _face = null;

    /**
     * Handles to the worker threads started from onPreviewFrame. They are used only to start each
     * thread and are cleared in onDestroy.
     */
    Thread _findThread = null;
    Thread _smileThread = null;
    Thread _blinkThread = null;
    Thread _matchThread = null;

    /**
     * While this is false, or once done is true, every frame returns immediately. done is set when
     * an attempt is closed and cleared by init and startLivenessCheck.
     */
    boolean beginFaceDetection = true;
    /**
     * Stops repeated BEGIN frames from starting several initialization threads while the first is
     * still loading the models.
     */
    boolean isInitializing = false;
    boolean done = false;
    boolean isFaceFound = false;
    /**
     * Single slot shared by the find, smile and blink threads, so at most one of them runs at a
     * time. It is set before a thread starts and cleared at the end of the matching callback.
     */
    boolean isFaceDetecting = false;
    /**
     * Enables the matching threads in onPreviewFrame. It is set when an ISO-conform face is found
     * and cleared when a match fails.
     */
    boolean isoConformFaceFound = false;
    /**
     * Keeps to one matching thread at a time. It is cleared in FaceMatchingDone.
     */
    boolean isFaceMatching = false;
    boolean livenessDetectionStart = false;
    /**
     * Once set, a later failed match is ignored in FaceMatchingDone.
     */
    boolean livenessCheckSuccess = false;

    /**
     * Both counters pause frame handling: each frame seen with a positive value sleeps one second
     * and decrements it, and at zero the state becomes _nextState.
     */
    int idleCounter = 0;
    int thankYouCounter = 0;
    /**
     * Passed to the blink and smile runnables respectively. startLivenessCheck resets both to 1
     * before each liveness check.
     */
    int _expectedRuns = 1;
    int _expectedRunsSmile = 1;
    RelativeLayout _tutorialScreen = null;
    View _view = null;

    /**
     * The iso countdown gives the user _fullIsoTimerCount ticks to present an ISO-conform face.
     * The overlay shows the number only once it reaches _showIsoTimerCount.
     */
    Handler isoTimerHandler = new Handler();
    int _fullIsoTimerCount = 10;
    int _showIsoTimerCount = 6;
    int _currentIsoTimerCount = 6;

    /**
     * Makes the 8-tick extension in FaceProcessingDone happen only once. init does not reset it.
     */
    boolean _currentIsoTimerCountExtended = false;

    /**
     * The blink countdown starts at _fullBlinkTimerCount and is shown on the overlay once the
     * displayed value is at most _showBlinkTimerCount. The smile fields below work the same way.
     */
    Handler blinkTimerHandler = new Handler();
    int _fullBlinkTimerCount = 15;
    int _showBlinkTimerCount = 10;
    int _currentBlinkTimerCount = 15;

    boolean _currentBlinkTimerCountExtended = false;

    Handler smileTimerHandler = new Handler();
    int _fullSmileTimerCount = 15;
    int _showSmileTimerCount = 10;
    int _currentSmileTimerCount = 15;
    boolean _currentSmileTimerCountExtended = false;

    /**
     * Set on a failed match. From then on the blink and smile callbacks store their image and
     * return before judging the result.
     */
    boolean matchFailed = false;

    /**
     * Set by OnFaceMatchEpicFail, and blocks OnFaceDetectionDone in both success paths. The
     * first-attempt branch of OnFaceMatchEpicFail clears it again at its end.
     */
    boolean _fail = false;

    /**
     * Checked before starting any worker thread and at the end of each callback, which then calls
     * preDoOnAbort.
     */
    boolean _wishToAbort = false;
    boolean _abort = false;

    /**
     * Receives the cropped ISO face and its base64 form made by ImageUtils with
     * Config.Compression. It is called only when the activity reports both blink and smile success
     * and _fail is clear.
     */
    public abstract void OnFaceDetectionDone(Bitmap face, String encodedFace);

    /**
     * Set true when the view is created and false when the help screen is dismissed.
     */
    public boolean start = true;

    /**
     * Called on a background thread from onPreviewFrame in BEGIN, and directly from the retry
     * button after init. It loads the three models, moves to FIND_FACE, tags the attempt with the
     * activity's run count, then restarts the iso countdown from its full value.
     */
    private void initializeFaceDetection() {
        _isoTFDetector = new TFDetector("isoDNN.tflite",  getActivity());
        _smileTFDetector = new TFDetector("smileDNN.tflite", getActivity());
        _blinkTFDetector = new TFDetector("blinkDNN.tflite", getActivity());
        _face = new Face(getActivity());
        _state = State.FIND_FACE;
        stateChanged();

        try {
            // Any failure to read the run count or to put the value is only printed, and the
            // attempt continues without a "run" entry.
            _currentRunState.put("run", ((GenuineIDActivity)getActivity()).getFaceRuns());
        } catch (Exception e) {
            e.printStackTrace();
        }

        isInitializing = false;
        // The count must be back at its full value before the first tick, or an earlier attempt's
        // -1 would make the next frame close the new attempt at once.
        _currentIsoTimerCount = _fullIsoTimerCount;
        _faceOverlay.initIsoTime(_showIsoTimerCount);
        startIsoTimer();
    }

    /**
     * Called for each camera frame. The order matters: first-challenge timeouts are handled first,
     * then attempt-closing timeouts, then the pause counters, and only then new worker threads for
     * the current state. The sleeps here block the frame thread and so throttle how often frames
     * arrive.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Nothing is processed until detection is enabled, and nothing after an attempt is closed.
        if (!beginFaceDetection || done) {
            return;
        }

        // A timeout on the first challenge does not end the attempt. The last blink image is
        // stored anyway, a one-second THANKYOU leads to DETECT_SMILE_2, and the smile countdown
        // starts from 15.
        if (_currentBlinkTimerCount == -1 && _state == State.DETECT_BLINK_1) {
            ArrayList<Bitmap> eps_bitmaps = ((GenuineIDActivity)getActivity()).getBlinkImages();
            eps_bitmaps.add(((GenuineIDActivity)getActivity()).getBlinkImage());
            ((GenuineIDActivity)getActivity()).setBlinkImages(eps_bitmaps);
            if (getActivity()!= null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        _nextState = State.DETECT_SMILE_2;
                        thankYouCounter = 1;
                        _state = State.THANKYOU;
                        stateChanged();
                    }
                });
            }
            if (blinkTimerHandler != null) {
                blinkTimerHandler.removeCallbacksAndMessages(null);
            }
            // A null handler makes startBlinkTimer a no-op, so no blink ticks run again until init
            // creates a new handler.
            blinkTimerHandler = null;
            _currentSmileTimerCount = _fullSmileTimerCount;
            _faceOverlay.initTime(_showSmileTimerCount);
            startSmileTimer();
        }

        // Mirror of the blink case. A first-challenge smile timeout stores the last smile image
        // and moves on to DETECT_BLINK_2 with a fresh blink countdown.
        if (_currentSmileTimerCount == -1 && _state == State.DETECT_SMILE_1) {
            ArrayList<Bitmap> eps_bitmaps = ((GenuineIDActivity)getActivity()).getSmileImages();
            eps_bitmaps.add(((GenuineIDActivity)getActivity()).getSmileImage());
            ((GenuineIDActivity)getActivity()).setSmileImages(eps_bitmaps);
            if (getActivity()!= null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    _nextState = State.DETECT_BLINK_2;
                    thankYouCounter = 1;
                    _state = State.THANKYOU;
                    stateChanged();
                }
            });
            }
            if (smileTimerHandler != null) {
                smileTimerHandler.removeCallbacksAndMessages(null);
            }
            smileTimerHandler = null;
            _currentBlinkTimerCount = _fullBlinkTimerCount;
            _faceOverlay.initTime(_showBlinkTimerCount);
            startBlinkTimer();
        }

        // The attempt ends on an iso timeout or a timeout of the second challenge. Exactly one of
        // the three branches below fills in the outcome, with the iso test taking priority.
        if (_currentIsoTimerCount == -1
                || (_currentBlinkTimerCount == -1 && _state == State.DETECT_BLINK_2)
                || (_currentSmileTimerCount == -1 && _state == State.DETECT_SMILE_2)) {

            // No ISO-conform face was found in time, so all four checks are marked FAILED. The
            // backup image, if any, is added to both image lists.
            if (_currentIsoTimerCount == -1){
                if (backupIsoFaceImage != null)
                {
                    ArrayList<Bitmap> eps_bitmaps = ((GenuineIDActivity)getActivity()).getBlinkImages();
                    eps_bitmaps.add(backupIsoFaceImage);
                    ((GenuineIDActivity)getActivity()).setBlinkImages(eps_bitmaps);
                    eps_bitmaps = ((GenuineIDActivity)getActivity()).getSmileImages();
                    eps_bitmaps.add(backupIsoFaceImage);
                    ((GenuineIDActivity)getActivity()).setSmileImages(eps_bitmaps);
                }
                try {
                    _currentRunState.put("iso", new JSONObject("{ \"state\" : \"FAILED\"}"));
                    _currentRunState.put("tracking", new JSONObject("{ \"state\" : \"FAILED\"}"));
                    _currentRunState.put("blink", new JSONObject("{ \"state\" : \"FAILED\"}"));
                    _currentRunState.put("smile", new JSONObject("{ \"state\" : \"FAILED\"}"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (_currentBlinkTimerCount == -1 && _state == State.DETECT_BLINK_2) {
                ArrayList<Bitmap> eps_bitmaps = ((GenuineIDActivity)getActivity()).getBlinkImages();
                eps_bitmaps.add(((GenuineIDActivity)getActivity()).getBlinkImage());
                ((GenuineIDActivity)getActivity()).setBlinkImages(eps_bitmaps);
                try {
                    _currentRunState.put("blink", new JSONObject("{ \"state\" : \"FAILED\"}"));
                    _currentRunState.put("tracking", new JSONObject("{ \"state\" : \"SUCCESS\"}"));
                    _currentRunState.put("iso", new JSONObject("{ \"state\" : \"SUCCESS\"}"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (_currentSmileTimerCount == -1 && _state == State.DETECT_SMILE_2) {
                ArrayList<Bitmap> eps_bitmaps = ((GenuineIDActivity)getActivity()).getSmileImages();
                eps_bitmaps.add(((GenuineIDActivity)getActivity()).getSmileImage());
                ((GenuineIDActivity)getActivity()).setSmileImages(eps_bitmaps);
                try {
                    _currentRunState.put("smile", new JSONObject("{ \"state\" : \"FAILED\"}"));
                    _currentRunState.put("tracking", new JSONObject("{ \"state\" : \"SUCCESS\"}"));
                    _currentRunState.put("iso", new JSONObject("{ \"state\" : \"SUCCESS\"}"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The attempt is appended to the activity's array, and a fresh object collects the
            // next attempt.
            _resultRuns = ((GenuineIDActivity) getActivity()).getResultRuns();
            _resultRuns.put(_currentRunState);
            ((GenuineIDActivity)getActivity()).setResultRuns(_resultRuns);
            _currentRunState = new JSONObject();

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    _faceOverlay.hideIsoTimer();
                    _faceOverlay.invalidate();
                }
            });
            // done is set before the delayed decision is posted, so every later frame stops at the
            // done check below.
            done = true;
            // The Handler is bound to the looper of the thread running this frame callback. The
            // posted runnable waits 260 ms and then reports success only if both activity flags
            // are true and _fail is clear; otherwise it calls OnFaceDetectionFail.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(260);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (((GenuineIDActivity)getActivity()).getBlinkSuccess() && ((GenuineIDActivity)getActivity()).getSmileSuccess()) {
                        String base64 = ImageUtils.convertToBase64(isoFaceImage, Config.Compression);
                        if (!_fail) {
                            OnFaceDetectionDone(isoFaceImage, base64);
                        }
                    } else {
                        OnFaceDetectionFail();
                    }
                }
            });

        }

        // Catches attempts closed just above, and those closed by a callback while this frame was
        // running.
        if (done) {
            return;
        }

        // A FAIL state only sleeps 500 ms per frame and starts nothing.
        if (_state == State.FAIL) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return;
        }

        // Matching runs alongside liveness detection: each frame after an ISO-conform face starts
        // a new match once the previous one has reported back. This check comes before the pauses
        // below, so matching continues during THANKYOU.
        if (!isFaceMatching && isoConformFaceFound
                && _state != State.MATCHFAIL
                && _state != State.EPICMATCHFAIL
                && !_wishToAbort) {
            isFaceMatching = true;
            _matchThread = new Thread(new FaceMatchingRunnable(this, data, super.getPreviewWidth(), super.getPreviewHeight(), _face));
            // The lowered priority is only a scheduling hint.
            _matchThread.setPriority(Thread.MIN_PRIORITY);
            _matchThread.start();
        }

        // Each frame with a positive counter blocks for a second. For example, after a first blink
        // success the counter is 1, so the next frame sleeps one second and then switches to
        // DETECT_SMILE_2.
        if (thankYouCounter > 0) {

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            thankYouCounter--;
            if (thankYouCounter == 0) {
                _state = _nextState;
                stateChanged();
            }
            return;
        }

        // Works like thankYouCounter, counting down frame by frame toward _nextState.
        if (idleCounter > 0) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            idleCounter--;
            if (idleCounter == 0) {
                _state = _nextState;
                stateChanged();
            }
            return;
        }

        // Model loading runs off the frame thread. The state stays BEGIN until it finishes, so
        // isInitializing keeps later frames from starting a second load.
        if (_state == State.BEGIN && !isInitializing) {
            isInitializing = true;
            Thread t = new Thread() {
                public void run() {
                    initializeFaceDetection();
                }
            };
            t.start();
        }

        // THANKYOU and IDLE with a zero counter only slow frames by 200 ms and start no worker.
        if (_state == State.THANKYOU) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (_state == State.IDLE) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Face finding stops starting threads once isFaceFound is set by an ISO-conform result.
        if (_state == State.FIND_FACE) {
            if (!isFaceFound && !isFaceDetecting && !_wishToAbort) {
                try {
                    isFaceDetecting = true;
                    _findThread = new Thread(new FaceDetectionRunnable(this, data, super.getPreviewWidth(), super.getPreviewHeight(),
                            _face, isBackCamera(), _isoTFDetector, getActivity()));
                    _findThread.start();
                }catch (OutOfMemoryError e) {
                     Log.e(TAG, "out of memory... :/");
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        // Because isFaceDetecting is shared, a smile thread starts only when no find or blink
        // thread is still pending.
        if (_state == State.DETECT_SMILE_1 || _state == State.DETECT_SMILE_2) {
            if (!isFaceDetecting && !_wishToAbort) {
                try {
                    isFaceDetecting = true;
                    _smileThread = new Thread(new SmileDetectionRunnable(this, data, super.getPreviewWidth(), super.getPreviewHeight(), _face, _expectedRunsSmile,
                            _smileTFDetector, getActivity()));
                    _smileThread.start();
                } catch (OutOfMemoryError e) {
                    Log.e(TAG, "out of memory... :/");
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        // Same pattern for blink, passing _expectedRuns and the blink model.
        if (_state == State.DETECT_BLINK_1 || _state == State.DETECT_BLINK_2) {
            if (!isFaceDetecting && !_wishToAbort) {
                try {
                    isFaceDetecting = true;
                    _blinkThread = new Thread(new BlinkDetectionRunnable(this, data, super.getPreviewWidth(), super.getPreviewHeight(), _face, _expectedRuns,
                            _blinkTFDetector, getActivity()));
                    _blinkThread.start();
                } catch (OutOfMemoryError e) {
                    Log.e(TAG, "out of memory... :/");
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Resets the per-attempt flags and all three countdowns, then replaces the handlers so pending
     * ticks from the last attempt are dropped.
     */
    private void init() {
        isFaceFound = false;
        done = false;
        _currentBlinkTimerCount = _fullBlinkTimerCount;
        _currentSmileTimerCount = _fullSmileTimerCount;
        _currentIsoTimerCount = _fullIsoTimerCount;

        // From the retry click this already runs on the UI thread, so runOnUiThread executes it at
        // once. The new handlers therefore exist before initializeFaceDetection calls
        // startIsoTimer.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (blinkTimerHandler != null) {
                    blinkTimerHandler.removeCallbacksAndMessages(null);
                }
                blinkTimerHandler = new Handler();
                if (smileTimerHandler != null) {
                    smileTimerHandler.removeCallbacksAndMessages(null);
                }
                smileTimerHandler = new Handler();
                if (isoTimerHandler!= null) {
                    isoTimerHandler.removeCallbacksAndMessages(null);
                }
                isoTimerHandler = new Handler();
            }
        });
    }

    /**
     * Builds the capture screen. It inflates the layout, hooks the camera preview, reads the run
     * state from the activity, styles the tutorial and help views with the activity's font and
     * colors, and adds the face overlay on top of the capture layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setCurrentFragmentName("FaceFragment");

        start = true;
        _view = inflater.inflate(R.layout.activity_face, container, false);
        setCameraId(1);
        isFaceFound = false;
        _surfaceView = (SurfaceView) _view.findViewById(R.id.surfaceView);
        super.setupView(_surfaceView, new TouchViewDocumentFinder(getActivity()));
        // Results and the run count live on the activity, so attempts accumulate across fragment
        // instances.
        _resultRuns = ((GenuineIDActivity)getActivity()).getResultRuns();
        _faceRuns = ((GenuineIDActivity)getActivity()).getFaceRuns();

        //face detection start tutorial
        _tutorialScreen = (RelativeLayout) _view.findViewById(R.id.tutorialScreen);
        Typeface face = Typeface.createFromAsset(getActivity().getAssets(), ((GenuineIDActivity)getActivity()).getTextFont());
        TextView faceLostTitle = (TextView) _view.findViewById(R.id.faceLostText);
        faceLostTitle.setTypeface(face);
        faceLostTitle.setTextColor(((GenuineIDActivity)getActivity()).getFontColor1());

        Button faceLostBtn = (Button) _view.findViewById(R.id.faceLostBtn);
        ((GenuineIDActivity)getActivity()).renderButton(faceLostBtn);

        //face detection in action tutorial
        View tutorialScreen = _view.findViewById(R.id.helpScreen);
        tutorialScreen.setBackgroundColor(((GenuineIDActivity)getActivity()).getBackgroundColor());
        TextView helpText1 = (TextView) _view.findViewById(R.id.helpText1);
        helpText1.setTypeface(face);
        TextView helpText2 = (TextView) _view.findViewById(R.id.helpText2);
        helpText2.setTypeface(face);
        TextView helpText3 = (TextView) _view.findViewById(R.id.helpText3);
        helpText3.setTypeface(face);
        helpText1.setTextColor(((GenuineIDActivity)getActivity()).getFontColor1());
        helpText2.setTextColor(((GenuineIDActivity)getActivity()).getFontColor1());
        helpText3.setTextColor(((GenuineIDActivity)getActivity()).getFontColor1());
        Button helpBtn = (Button) _view.findViewById(R.id.helpBtn);
        helpBtn.setTypeface(face);
        // Dismissing the help screen enables frame processing and clears start.
        helpBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Vibrator v = (Vibrator) getActivity().getSystemService(getActivity().VIBRATOR_SERVICE);
                v.vibrate(vibratorShort);

                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        _view.findViewById(R.id.helpScreen).setVisibility(View.GONE);
                        beginFaceDetection = true;
                        start = false;
                        _faceOverlay.invalidate();
                    }
                });
            }
        });
        ((GenuineIDActivity)getActivity()).renderButton(helpBtn);

        View tutorialText = _view.findViewById(R.id.tutorialText);
        ((TextView)tutorialText).setTextColor(((GenuineIDActivity)getActivity()).getFontColor1());
        Button tutorialBtn = (Button) _view.findViewById(R.id.tutorialBtn);
        ((GenuineIDActivity)getActivity()).renderButton(tutorialBtn);

        //face detection face overlay
        RelativeLayout cameraView = (RelativeLayout) _view.findViewById(R.id.captureLayout);
        // The overlay is inserted at index 1 of the capture layout, so it is drawn above the first
        // child and below any later ones.
        _faceOverlay = new FaceOverlay(getActivity().getApplicationContext());

        _faceOverlay.setBackgroundColor(((GenuineIDActivity)getActivity()).getBackgroundColor());
        _faceOverlay.setPrimaryColor(((GenuineIDActivity)getActivity()).getPrimaryColor());
        _faceOverlay.setFaceColor1(((GenuineIDActivity)getActivity()).getFaceColor1());
        _faceOverlay.setFaceColor2(((GenuineIDActivity)getActivity()).getFaceColor2());
        _faceOverlay.setWarnColor(((GenuineIDActivity)getActivity()).getWarnColor());
        _faceOverlay.setFaceTrackColor(((GenuineIDActivity)getActivity()).getFaceTrackColor());
        _faceOverlay.setFaceFeatureColor(((GenuineIDActivity)getActivity()).getFaceFeatureColor());
        _faceOverlay.setFontColor1(((GenuineIDActivity)getActivity()).getFontColor1());
        _faceOverlay.setFontColor2(((GenuineIDActivity)getActivity()).getFontColor2());
        _faceOverlay.setTextFont(((GenuineIDActivity)getActivity()).getSecondaryTextFont());

        cameraView.addView(_faceOverlay, 1);

        _retryBtn = (Button) _view.findViewById(R.id.retryBtn);

        _abortBtn = (Button) _view.findViewById(R.id.abortBtn);

        // A retry resets flags, handlers and countdowns, then reloads the models and restarts the
        // iso countdown on the UI thread before hiding the button.
        _retryBtn.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick (View view){
                Vibrator v = (Vibrator) getActivity().getSystemService(getActivity().VIBRATOR_SERVICE);
                v.vibrate(vibratorShort);
                init();
                initializeFaceDetection();
                _retryBtn.setVisibility(View.INVISIBLE);
            }
        });

        _abortBtn.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                preDoOnAbort();
            }
        });

        ((GenuineIDActivity)getActivity()).renderButton(_abortBtn);
        ((GenuineIDActivity)getActivity()).renderButton(_retryBtn);
        // The square size and center are derived from the display size. For example, on a
        // 1080x1920 display the width and height are 405, the center is (810, 1658), and the
        // margins are left 608 and top 1456.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        Display display = getActivity().getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        int shadowWidth = (int)(size.x * (0.375f));
        int shadowHeight = shadowWidth;
        int normalizedCenterX = (3 * size.x) / 4;
        int normalizedCenterY = size.y / 2 + (int) (size.y / 2.75f);

        layoutParams.width = shadowWidth;
        layoutParams.height = shadowHeight;

        layoutParams.leftMargin = normalizedCenterX - layoutParams.width / 2;
        layoutParams.topMargin = normalizedCenterY - layoutParams.height / 2;


        return _view;
    }

    /**
     * Autofocus results are ignored.
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
    }

    /**
     * Only the references are cleared. Clearing them does not stop threads already running.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(_findThread != null) {
            _findThread = null;
        }

        if(_smileThread != null) {
            _smileThread = null;
        }

        if(_blinkThread != null) {
            _blinkThread = null;
        }

        if(_matchThread != null) {
            _matchThread = null;
        }
    }

    /**
     * Each tick runs one second after scheduling. It shows the current value, decrements it, and
     * reschedules while the value is still at least 0. Starting from 10, the number becomes
     * visible on the tick that shows 6, and the count reaches -1 after the tick that shows 0,
     * eleven ticks in.
     */
    private void startIsoTimer() {
        if (isoTimerHandler != null) {
            isoTimerHandler.postDelayed(new Runnable() {
                public void run() {
                    _faceOverlay.setIsoTimer(_currentIsoTimerCount--);
                    // The check uses equality, so the timer is shown only on the exact tick that
                    // crosses the threshold. A count already below 6 after a reset never re-shows
                    // it here.
                    if (_currentIsoTimerCount + 1 == _showIsoTimerCount) {
                        _faceOverlay.showIsoTimer();
                    }
                    _faceOverlay.invalidate();
                    if (_currentIsoTimerCount >= 0) {
                        startIsoTimer();
                    }
                }
            }, 1000);
        }
    }

    /**
     * Starting from 15, the ticks that show 15 to 11 keep the timer hidden and those from 10 down
     * to 0 show it. After sixteen ticks the count is -1, and onPreviewFrame treats that as a
     * timeout of the current blink state.
     */
    private void startBlinkTimer() {
        if (blinkTimerHandler != null) {
            blinkTimerHandler.postDelayed(new Runnable() {
                public void run() {
                    _faceOverlay.setTimer(_currentBlinkTimerCount--);
                    if (_currentBlinkTimerCount + 1 <= _showBlinkTimerCount) {
                        _faceOverlay.showTimer();
                    } else {
                        _faceOverlay.hideTimer();
                    }
                    _faceOverlay.invalidate();
                    if (_currentBlinkTimerCount >= 0) {
                        startBlinkTimer();
                    }
                }
            }, 1000);
        }
    }

    /**
     * Same schedule as the blink countdown, driven by the smile fields and handler.
     */
    private void startSmileTimer() {
        if (smileTimerHandler != null) {
            smileTimerHandler.postDelayed(new Runnable() {
                public void run() {
                    _faceOverlay.setTimer(_currentSmileTimerCount--);
                    if (_currentSmileTimerCount + 1 <= _showSmileTimerCount) {
                        _faceOverlay.showTimer();
                    } else {
                        _faceOverlay.hideTimer();
                    }
                    _faceOverlay.invalidate();
                    if (_currentSmileTimerCount >= 0) {
                        startSmileTimer();
                    }
                }
            }, 1000);
        }
    }

    /**
     * Called on the UI thread right after an ISO-conform face is found. It records iso success,
     * switches the overlay to the liveness phase, reopens frame processing and picks the first
     * challenge at random.
     */
    public void startLivenessCheck() {

        try {
            _currentRunState.put("iso", new JSONObject("{ \"state\" : \"SUCCESS\"}"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        _phase = Phase.LIVENESSDETECTION;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                _faceOverlay.setPhase(_phase);
            }
        });
        done = false;
        // Math.random returns a value in [0, 1), so values up to 0.5 start with blink and the rest
        // with smile, about an even split.
        double decision = Math.random();
        _expectedRuns = 1;
        _expectedRunsSmile = 1;
        if (decision <= 0.5) {
            _currentBlinkTimerCount = _fullBlinkTimerCount;
            _faceOverlay.initTime(_showBlinkTimerCount);
            startBlinkTimer();
            _state = State.DETECT_BLINK_1;
            stateChanged();
        } else {
            _currentSmileTimerCount = _fullSmileTimerCount;
            _faceOverlay.initTime(_showSmileTimerCount);
            startSmileTimer();
            _state = State.DETECT_SMILE_1;
            stateChanged();
        }
    }

    /**
     * Result of one face detection pass. It maps boxes and points to the overlay, crops the face,
     * and on an ISO-conform result (isoFound) starts liveness detection. It always clears
     * isFaceDetecting at the end so the next frame can start another pass.
     */
    @Override
    public void FaceProcessingDone(ArrayList<RectF> faces, Bitmap faceImage, Boolean isValid, int[] faceXs, int[] faceYs, int[] kptsX, int[] kptsY, int imageWidth, int imageHeight, int borderVert, int borderHorz, int faceWidth, int faceHeight, double processingTimeFace, double processingTimeIso, double processingTime, double processingTimeReference, boolean faceFound, boolean isoFound, boolean enoughFound, int kptsCount, double rotationPitch, double rotationRoll, double rotationYaw) {

        // Falls back to the whole image when no usable face box exists.
        Bitmap croppedImage = faceImage;

        // The first valid result grants 8 extra iso ticks. For example, a count of 3 becomes 11,
        // and since 11 + 1 > 6 the timer is hidden again until it counts back down.
        if (isValid) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (!_currentIsoTimerCountExtended){
                            _currentIsoTimerCountExtended = true;
                            _currentIsoTimerCount += 8;
                            _faceOverlay.setIsoTimer(_currentIsoTimerCount);
                            if (_currentIsoTimerCount + 1 <= _showIsoTimerCount) {
                                _faceOverlay.showIsoTimer();
                            } else {
                                _faceOverlay.hideIsoTimer();
                            }
                            _faceOverlay.invalidate();
                        }
                    }
                });
            }
        }

        //TODO: depending on orientation, change factor or just switch height/width over
        float aspectRatio = (float) getPreviewWidth() / (float) getPreviewHeight();
        float factor = 1f;
        float adj = 0f;

        // Maps preview coordinates onto the overlay. When the overlay is relatively taller than
        // the preview, the scale is overlayWidth*aspect/previewWidth and y is shifted by half the
        // spare height; otherwise the scale is 1 and there is no shift. For example, a 640x480
        // preview on a 1080x1920 overlay gives aspect 1.333, scale 2.25 and shift 240.
        float viewRatio = _faceOverlay.getHeight() / (float) _faceOverlay.getWidth();

        if (viewRatio >= aspectRatio) {
            float adjWidth = _faceOverlay.getWidth() * aspectRatio;
            factor = adjWidth / getPreviewWidth();
            adj = (_faceOverlay.getHeight() - adjWidth) / 2f;
        }

        // the point arrays are mapped in place even when the result is not valid
        if (faceXs != null && faceYs != null) {
            for (int i = 0; i < faceXs.length; i++) {
                // x is mirrored across the overlay width. With the numbers above, x = 100 maps to
                // 1080 - 225 = 855, and y = 100 maps to 225 + 240 = 465.
                faceXs[i] = _faceOverlay.getWidth() - ((int) (faceXs[i] * factor));
            }
            for (int i = 0; i < faceYs.length; i++) {
                faceYs[i] = (int) (faceYs[i] * factor + adj);
            }
        }

        // Invalid results still draw boxes, but the overlay receives no point arrays.
        if (!isValid) {
            faceXs = null;
            faceYs = null;
        }

        ArrayList<RectF> newfaces = new ArrayList<>();

        // Cropping needs a first box whose four edges are all nonzero. The crop grows by a quarter
        // of the box width: half of that on each side horizontally, and a full quarter above and
        // below. For example, box (100, 120, 300, 360) gives delta 50 and a crop at (75, 70) of
        // size 250x340.
        if (faces.size() > 0 && faces.get(0).left != 0 && faces.get(0).top != 0 && faces.get(0).right != 0 && faces.get(0).bottom != 0) {
            int delta = ((int)faces.get(0).right - (int)faces.get(0).left) / 4;
            croppedImage = Bitmap.createBitmap(faceImage, (int) faces.get(0).left - delta / 2, (int) faces.get(0).top - delta, (int) faces.get(0).right - (int) faces.get(0).left + delta, (int) faces.get(0).bottom - (int) faces.get(0).top + 2 * delta);

            // Every box is mapped with the same scale and mirroring. The mirroring puts each
            // mapped left edge to the right of its mapped right edge.
            for (int i = 0; i < faces.size(); i++) {
                RectF rect = new RectF();
                rect.set(_faceOverlay.getWidth() - (int) (faces.get(i).left * factor), (int) (faces.get(i).top * factor + adj), _faceOverlay.getWidth() - (int) (faces.get(i).right * factor), (int) (faces.get(i).bottom * factor + adj));
                newfaces.add(rect);
            }
        }

        // Final copies so the anonymous UI runnables can capture these values.
        final int[] xs = faceXs;
        final int[] ys = faceYs;
        final int wholeImageWidth = imageWidth;
        final int wholeImageHeight = imageHeight;
        final int croppedImageWidth = borderVert;
        final int croppedImageHeight = borderHorz;
        final int processedImageWidth = faceWidth;
        final int processedImageHeight = faceHeight;

        if (xs != null && ys != null) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        _faceOverlay.setFaces(newfaces, getPreviewWidth(), getPreviewHeight(), false, xs, ys, wholeImageWidth, wholeImageHeight, croppedImageWidth, croppedImageHeight, processedImageWidth, processedImageHeight, processingTimeFace, processingTimeIso, processingTime, processingTimeReference, faceFound, isoFound, enoughFound, rotationPitch, rotationRoll, rotationYaw);
                    }
                });
            }
        } else {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        _faceOverlay.setFaces(newfaces, getPreviewWidth(), getPreviewHeight(), false, null, null, wholeImageWidth, wholeImageHeight, croppedImageWidth, croppedImageHeight, processedImageWidth, processedImageHeight, processingTimeFace, processingTimeIso, processingTime, processingTimeReference, faceFound, isoFound, enoughFound, rotationPitch, rotationRoll, rotationYaw);
                    }
                });
            }
        }

        // An ISO-conform face ends face finding. It gives a long vibration, stops and drops the
        // iso countdown, sets the flags that halt find-face threads and enable matching, and hands
        // over to liveness detection.
        if (isoFound) {
            if (getActivity() != null) {
                Vibrator v = (Vibrator) getActivity().getSystemService(getActivity().VIBRATOR_SERVICE);
                v.vibrate(vibratorLong);
            }
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        _faceOverlay.hideIsoTimer();
                        _faceOverlay.hideEverything();
                        if (isoTimerHandler != null) {
                            isoTimerHandler.removeCallbacksAndMessages(null);
                        }
                        isoTimerHandler = null;
                    }
                });
            }
            isFaceFound = true;
            isoConformFaceFound = true;
            livenessDetectionStart = true;
            if (getActivity() != null) {

                // startLivenessCheck must run first, so that _nextState captures the chosen
                // challenge state rather than FIND_FACE. After one THANKYOU second the challenge
                // begins.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        startLivenessCheck();
                        _nextState = _state;
                        thankYouCounter = 1;
                        _state = State.THANKYOU;
                        stateChanged();
                    }
                });
            }
            // The cropped face is kept both here and on the activity. It is the image passed to
            // OnFaceDetectionDone and preferred for failure data.
            isoFaceImage = croppedImage;
            ((GenuineIDActivity)getActivity()).setFaceImage(isoFaceImage);
        }

        // Updated on every pass, including non-ISO ones, so a fallback image exists for timeouts
        // and failed matches.
        backupIsoFaceImage = faceImage;
        // Cleared only after all state updates, so the next frame cannot start a new pass while
        // this one is still writing shared fields.
        isFaceDetecting = false;
        if (_wishToAbort) {
            preDoOnAbort();
        }
    }

    @Override
    public void FaceMatchingDone(Bitmap matchedPartner, double score, Boolean matchingResult, double processingTimeFaceMatch, int code, int faceX1, int faceY1, int faceX2, int faceY2) {

        // Nothing is recorded when the match succeeds or liveness has already passed. A failed
        // match marks tracking FAILED, stops further matching and ends the attempt through
        // OnFaceMatchEpicFail.
        if (matchingResult || livenessCheckSuccess) {

        } else {
            // matchFailed makes later blink and smile results return early. Clearing
            // isoConformFaceFound stops further matching threads from starting.
            matchFailed = true;
            isoConformFaceFound = false;

            try {
                _currentRunState.put("tracking", new JSONObject("{ \"state\" : \"FAILED\"}"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // During a first challenge the image goes into both lists, since neither challenge has
            // completed. During a second challenge it goes only into that challenge's list.
            if (matchedPartner != null) {
                if (_state == State.DETECT_BLINK_1 || _state == State.DETECT_SMILE_1) {
                    ArrayList<Bitmap> eps_bitmaps = ((GenuineIDActivity)getActivity()).getBlinkImages();
                    eps_bitmaps.add(matchedPartner);
                    ((GenuineIDActivity)getActivity()).setBlinkImages(eps_bitmaps);
                    eps_bitmaps = ((GenuineIDActivity)getActivity()).getSmileImages();
                    eps_bitmaps.add(matchedPartner);
                    ((GenuineIDActivity)getActivity()).setSmileImages(eps_bitmaps);
                } else if (_state == State.DETECT_SMILE_2) {
                    ArrayList<Bitmap> eps_bitmaps = ((GenuineIDActivity)getActivity()).getSmileImages();
                    eps_bitmaps.add(matchedPartner);
                    ((GenuineIDActivity)getActivity()).setSmileImages(eps_bitmaps);
                } else if (_state == State.DETECT_BLINK_2) {
                    ArrayList<Bitmap> eps_bitmaps = ((GenuineIDActivity)getActivity()).getBlinkImages();
                    eps_bitmaps.add(matchedPartner);
                    ((GenuineIDActivity)getActivity()).setBlinkImages(eps_bitmaps);
                }
            }
            else {
                // Without a partner image from the matcher, the latest detection image is used for
                // the same lists.
                Bitmap matchPartner = backupIsoFaceImage;
                if (_state == State.DETECT_BLINK_1 || _state == State.DETECT_SMILE_1) {
                    ArrayList<Bitmap> eps_bitmaps = ((GenuineIDActivity)getActivity()).getBlinkImages();
                    eps_bitmaps.add(matchPartner);
                    ((GenuineIDActivity)getActivity()).setBlinkImages(eps_bitmaps);
                    eps_bitmaps = ((GenuineIDActivity)getActivity()).getSmileImages();
                    eps_bitmaps.add(matchPartner);
                    ((GenuineIDActivity)getActivity()).setSmileImages(eps_bitmaps);
                } else if (_state == State.DETECT_SMILE_2) {
                    ArrayList<Bitmap> eps_bitmaps = ((GenuineIDActivity)getActivity()).getSmileImages();
                    eps_bitmaps.add(matchPartner);
                    ((GenuineIDActivity)getActivity()).setSmileImages(eps_bitmaps);
                } else if (_state == State.DETECT_BLINK_2) {
                    ArrayList<Bitmap> eps_bitmaps = ((GenuineIDActivity)getActivity()).getBlinkImages();
                    eps_bitmaps.add(matchPartner);
                    ((GenuineIDActivity)getActivity()).setBlinkImages(eps_bitmaps);
                }
            }

            if (!livenessCheckSuccess) {
                OnFaceMatchEpicFail();
            }
        }

        // Cleared before the overlay update, so the next frame may start another match if
        // isoConformFaceFound is still true.
        isFaceMatching = false;

        //TODO: depending on orientation, change factor or just switch height/width over
        float aspectRatio = (float) getPreviewWidth() / (float) getPreviewHeight();
        float factor = 1f;
        float adj = 0f;

        float viewRatio = _faceOverlay.getHeight() / (float) _faceOverlay.getWidth();

        if (viewRatio >= aspectRatio) {
            float adjWidth = _faceOverlay.getWidth() * aspectRatio;
            factor = adjWidth / getPreviewWidth();
            adj = (_faceOverlay.getHeight() - adjWidth) / 2f;
        }

        // The match box corners use the same scale, shift and x mirroring as the detection
        // results.
        final int finalFaceX1 = _faceOverlay.getWidth() - (int) (faceX1 * factor);
        final int finalFaceY1 = (int) (faceY1 * factor + adj);
        final int finalFaceX2 = _faceOverlay.getWidth() - (int) (faceX2 * factor);
        final int finalFaceY2 = (int) (faceY2 * factor + adj);

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    _faceOverlay.setMatchingResult(matchingResult, processingTimeFaceMatch, finalFaceX1, finalFaceY1, finalFaceX2, finalFaceY2);
                }
            });
        }

        if (_wishToAbort) {
            preDoOnAbort();
        }
    }

    @Override
    public void BlinkProcessingDone(Bitmap blinkPartner, boolean blink) {
        // No activity means no place to store images or flags. Returning here leaves
        // isFaceDetecting set.
        if (getActivity() == null) {
            return;
        }

        // The latest blink image is kept even without a blink. It is what onPreviewFrame stores
        // when a blink countdown runs out.
        if (blinkPartner != null) {
            ((GenuineIDActivity)getActivity()).setBlinkImage(blinkPartner);
        }

        // After a failed match the result is not judged, and isFaceDetecting stays set, so no
        // further smile or blink threads start.
        if (matchFailed) {
            return;
        }
        // A detected blink sets the activity's success flag and adds the image. What follows
        // depends on whether blink was the first or the second challenge.
        if (blink) {
            ((GenuineIDActivity)getActivity()).setBlinkSuccess(true);
            ArrayList<Bitmap> eps_bitmaps = ((GenuineIDActivity)getActivity()).getBlinkImages();
            eps_bitmaps.add(blinkPartner);
            ((GenuineIDActivity)getActivity()).setBlinkImages(eps_bitmaps);
            try {
                _currentRunState.put("blink", new JSONObject("{ \"state\" : \"SUCCESS\"}"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // As the first challenge, success moves through one THANKYOU second to DETECT_SMILE_2
            // and swaps the blink countdown for a fresh 15-tick smile countdown.
            if (_state == State.DETECT_BLINK_1) {
                if (getActivity() != null) {
                    Vibrator v = (Vibrator) getActivity().getSystemService(getActivity().VIBRATOR_SERVICE);
                    v.vibrate(vibratorLong);
                }
                if (getActivity() != null) {

                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            _nextState = State.DETECT_SMILE_2;
                            thankYouCounter = 1;
                            _state = State.THANKYOU;
                            stateChanged();
                        }
                    });
                }
                if (blinkTimerHandler != null) {
                    blinkTimerHandler.removeCallbacksAndMessages(null);
                }
                blinkTimerHandler = null;

                _currentSmileTimerCount = _fullSmileTimerCount;
                _faceOverlay.initTime(_showSmileTimerCount);

                startSmileTimer();
            } else if (_state == State.DETECT_BLINK_2) {
                // As the second challenge, success closes the attempt with tracking SUCCESS and
                // appends it to the activity's results.
                if (getActivity() != null) {
                    Vibrator v = (Vibrator) getActivity().getSystemService(getActivity().VIBRATOR_SERVICE);
                    v.vibrate(vibratorLong);
                }
                try {
                    _currentRunState.put("tracking", new JSONObject("{ \"state\" : \"SUCCESS\"}"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                _resultRuns = ((GenuineIDActivity) getActivity()).getResultRuns();
                _resultRuns.put(_currentRunState);
                ((GenuineIDActivity)getActivity()).setResultRuns(_resultRuns);
                _currentRunState = new JSONObject();

                // Smile success is only true if the first challenge succeeded. A smile that timed
                // out first leads to OnFaceDetectionFail here, even though the blink passed.
                if (((GenuineIDActivity)getActivity()).getSmileSuccess() && ((GenuineIDActivity)getActivity()).getBlinkSuccess()) {
                    // done stops further frames, and livenessCheckSuccess makes any later failed
                    // match a no-op.
                    livenessCheckSuccess = true;
                    done = true;

                    _state = State.IDLE;
                    stateChanged();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                if (blinkTimerHandler != null) {
                                    blinkTimerHandler.removeCallbacksAndMessages(null);
                                }
                                blinkTimerHandler = null;
                                if (smileTimerHandler != null) {
                                    smileTimerHandler.removeCallbacksAndMessages(null);
                                }
                                smileTimerHandler = null;
                                _faceOverlay.hideTimer();
                                // This runs after _state was set to IDLE, so _nextState captures
                                // IDLE.
                                _nextState = _state;
                                thankYouCounter = 3;
                                _state = State.THANKYOU;
                                stateChanged();
                                _phase = Phase.FINAL;
                                _faceOverlay.setPhase(_phase);
                            }
                        });
                    }
                    // The base64 conversion and the subclass callback run on the calling thread
                    // without waiting for the posted UI work.
                    String base64 = ImageUtils.convertToBase64(isoFaceImage, Config.Compression);
                    if (!_fail) {
                        OnFaceDetectionDone(isoFaceImage, base64);
                    }
                } else {
                    OnFaceDetectionFail();
                }
            }
        }

        try {
            // An absent blink entry is recorded as a provisional FAILED that a later success
            // overwrites. An existing entry keeps its outcome: SUCCESS is never downgraded, and a
            // non-success entry is rewritten as FAILED. After an attempt closes, this puts blink
            // FAILED into the fresh object.
            if (!(_currentRunState.has("blink") && !_currentRunState.getJSONObject("blink").get("state").equals("SUCCESS"))) {
                if (!_currentRunState.has("blink")) {
                    _currentRunState.put("blink", new JSONObject("{ \"state\" : \"FAILED\"}"));
                }
            } else {
                _currentRunState.put("blink", new JSONObject("{ \"state\" : \"FAILED\"}"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //TODO: depending on orientation, change factor or just switch height/width over
        float aspectRatio = (float) getPreviewWidth() / (float) getPreviewHeight();
        float factor = 1f;
        float adj = 0f;

        float viewRatio = _faceOverlay.getHeight() / (float) _faceOverlay.getWidth();

        if (viewRatio >= aspectRatio) {
            float adjWidth = _faceOverlay.getWidth() * aspectRatio;
            factor = adjWidth / getPreviewWidth();
            adj = (_faceOverlay.getHeight() - adjWidth) / 2f;
        }

        // Cleared last, so the next frame can start another detection thread.
        isFaceDetecting = false;

        if (_wishToAbort) {
            preDoOnAbort();
        }
    }

    /**
     * Mirrors BlinkProcessingDone with the roles of smile and blink swapped. A first-position
     * smile leads to DETECT_BLINK_2, and a second-position smile closes the attempt.
     */
    @Override
    public void SmileProcessingDone(Bitmap smilePartner, boolean smile) {
        if (getActivity() == null) {
            return;
        }

        // The latest smile image is kept as the fallback stored when the smile countdown times
        // out.
        if (smilePartner != null) {
            ((GenuineIDActivity)getActivity()).setSmileImage(smilePartner);
        }

        // Same early return as for blink: after a failed match, isFaceDetecting stays set and
        // detection stops.
        if (matchFailed) {
            return;
        }
        if (smile) {
            ((GenuineIDActivity)getActivity()).setSmileSuccess(true);
            ArrayList<Bitmap> eps_bitmaps = ((GenuineIDActivity)getActivity()).getSmileImages();
            eps_bitmaps.add(smilePartner);
            ((GenuineIDActivity)getActivity()).setSmileImages(eps_bitmaps);
            try {
                _currentRunState.put("smile", new JSONObject("{ \"state\" : \"SUCCESS\"}"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // As the first challenge, success drops the smile countdown and starts a fresh 15-tick
            // blink countdown behind one THANKYOU second.
            if (_state == State.DETECT_SMILE_1) {
                if (getActivity() != null) {
                    Vibrator v = (Vibrator) getActivity().getSystemService(getActivity().VIBRATOR_SERVICE);
                    v.vibrate(vibratorLong);
                }
                if (getActivity() != null) {

                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            _nextState = State.DETECT_BLINK_2;
                            thankYouCounter = 1;
                            _state = State.THANKYOU;
                            stateChanged();
                        }
                    });
                }
                if (smileTimerHandler != null) {
                    smileTimerHandler.removeCallbacksAndMessages(null);
                }
                smileTimerHandler = null;

                _currentBlinkTimerCount = _fullBlinkTimerCount;
                _faceOverlay.initTime(_showBlinkTimerCount);
                startBlinkTimer();
            } else if (_state == State.DETECT_SMILE_2) {
                if (getActivity() != null) {
                    Vibrator v = (Vibrator) getActivity().getSystemService(getActivity().VIBRATOR_SERVICE);
                    v.vibrate(vibratorLong);
                }
                try {
                    _currentRunState.put("tracking", new JSONObject("{ \"state\" : \"SUCCESS\"}"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                _resultRuns = ((GenuineIDActivity) getActivity()).getResultRuns();
                _resultRuns.put(_currentRunState);
                ((GenuineIDActivity)getActivity()).setResultRuns(_resultRuns);
                _currentRunState = new JSONObject();

                // Blink success is true only if the first blink challenge passed. Otherwise the
                // attempt goes to OnFaceDetectionFail.
                if (((GenuineIDActivity)getActivity()).getSmileSuccess() && ((GenuineIDActivity)getActivity()).getBlinkSuccess()) {
                    livenessCheckSuccess = true;
                    done = true;
                    _state = State.IDLE;
                    stateChanged();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                if (blinkTimerHandler != null) {
                                    blinkTimerHandler.removeCallbacksAndMessages(null);
                                }
                                blinkTimerHandler = null;
                                if (smileTimerHandler != null) {
                                    smileTimerHandler.removeCallbacksAndMessages(null);
                                }
                                smileTimerHandler = null;
                                _faceOverlay.hideTimer();
                                _nextState = _state;
                                thankYouCounter = 3;
                                _state = State.THANKYOU;
                                stateChanged();
                                _phase = Phase.FINAL;
                                _faceOverlay.setPhase(_phase);
                            }
                        });
                    }
                    String base64 = ImageUtils.convertToBase64(isoFaceImage, Config.Compression);
                    if (!_fail) {
                        OnFaceDetectionDone(isoFaceImage, base64);
                    }
                } else {
                    OnFaceDetectionFail();
                }
            }
        }

        // Same provisional-FAILED bookkeeping as for blink, applied to the "smile" entry.
        try {
            if (!(_currentRunState.has("smile") && !_currentRunState.getJSONObject("smile").get("state").equals("SUCCESS"))) {
                if (!_currentRunState.has("smile")) {
                    _currentRunState.put("smile", new JSONObject("{ \"state\" : \"FAILED\"}"));
                }
            } else {
                _currentRunState.put("smile", new JSONObject("{ \"state\" : \"FAILED\"}"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //TODO: depending on orientation, change factor or just switch height/width over
        float aspectRatio = (float) getPreviewWidth() / (float) getPreviewHeight();
        float factor = 1f;
        float adj = 0f;

        float viewRatio = _faceOverlay.getHeight() / (float) _faceOverlay.getWidth();

        if (viewRatio >= aspectRatio) {
            float adjWidth = _faceOverlay.getWidth() * aspectRatio;
            factor = adjWidth / getPreviewWidth();
            adj = (_faceOverlay.getHeight() - adjWidth) / 2f;
        }

        isFaceDetecting = false;

        if (_wishToAbort) {
            preDoOnAbort();
        }
    }

    /**
     * Callable from any thread. The UI runnable reads _state when it runs, not when it was posted,
     * so quick successive changes show only the latest state.
     */
    public void stateChanged() {

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (_faceOverlay != null) {
                        if (_state == State.BEGIN) {
                            _faceOverlay.showLoading();
                            _faceOverlay.invalidate();
                        }
                        if (_state == State.IDLE) {
                            _faceOverlay.showIdle();
                            _faceOverlay.invalidate();
                        }
                        if (_state == State.THANKYOU) {
                            _faceOverlay.showThankYou();
                            _faceOverlay.invalidate();
                        }
                        if (_state == State.FIND_FACE) {
                            _faceOverlay.showPositionFace();
                            _faceOverlay.invalidate();
                        }

                        // Challenge states also reveal the abort button. Unlike the other states
                        // they do not invalidate the overlay here.
                        if (_state == State.DETECT_SMILE_1 || _state == State.DETECT_SMILE_2) {
                            _faceOverlay.showSmile();
                            _abortBtn.setVisibility(View.VISIBLE);
                        }
                        if (_state == State.DETECT_BLINK_1 || _state == State.DETECT_BLINK_2) {
                            _faceOverlay.showBlink();
                            _abortBtn.setVisibility(View.VISIBLE);
                        }

                        if (_state == State.FAIL) {
                            _faceOverlay.showFail();
                            _faceOverlay.invalidate();
                        }

                        if (_state == State.MATCHFAIL) {
                            _faceOverlay.showMatchFail();
                            _faceOverlay.invalidate();
                        }

                        if (_state == State.LIGHT) {
                            _faceOverlay.showLight();
                            _faceOverlay.invalidate();
                        }

                        if (_state == State.EPICMATCHFAIL) {
                            _faceOverlay.showMatchEpicFail();
                            _faceOverlay.invalidate();
                        }

                    }
                }
            });
        }
    }

    /**
     * While the run count is at most 1, a failure shows the tutorial screen, whose button returns
     * to the capture tutorial and bumps the count. Later failures hand the best available face
     * image to the activity's failed-data path.
     */
    public void OnFaceDetectionFail() {
        if (_faceRuns <= 1) {
            done = true;
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {

                        _tutorialScreen = (RelativeLayout) getActivity().findViewById(R.id.tutorialScreen);
                        _tutorialScreen.setVisibility(View.VISIBLE);
                        Button tutorialBtn = (Button) getActivity().findViewById(R.id.tutorialBtn);

                        // Only shape, gradient and plain color backgrounds are recolored. Any
                        // other drawable type keeps its own color.
                        Drawable background = _tutorialScreen.getBackground();

                        if (background instanceof ShapeDrawable) {
                            ((ShapeDrawable)background).getPaint().setColor(((GenuineIDActivity)getActivity()).getBackgroundColor());
                        } else if (background instanceof GradientDrawable) {
                            ((GradientDrawable)background).setColor(((GenuineIDActivity)getActivity()).getBackgroundColor());
                        } else if (background instanceof ColorDrawable) {
                            ((ColorDrawable)background).setColor(((GenuineIDActivity)getActivity()).getBackgroundColor());
                        }

                        tutorialBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (getActivity() != null) {

                                    Vibrator v = (Vibrator) getActivity().getSystemService(getActivity().VIBRATOR_SERVICE);
                                    v.vibrate(vibratorShort);

                                    getActivity().getFragmentManager().popBackStack();

                                    ((GenuineIDActivity) getActivity()).switchToFaceCaptureTutorial();

                                    // Incrementing the count means the next failure, after the
                                    // tutorial, takes the failed-data branch.
                                    _faceRuns = _faceRuns + 1;
                                    ((GenuineIDActivity) getActivity()).setFaceRuns(_faceRuns);
                                }
                            }
                        });
                    }
                });
            }
        }
        else
        {
            if (getActivity() != null) {
                Vibrator v = (Vibrator) getActivity().getSystemService(getActivity().VIBRATOR_SERVICE);
                v.vibrate(vibratorLong);

                // The cropped ISO face is preferred, and the backup image is used when no
                // ISO-conform face was found.
                Bitmap tmp = isoFaceImage;
                if (tmp == null) {
                    tmp = backupIsoFaceImage;
                }
                ((GenuineIDActivity) getActivity()).assembleFailedData(tmp);
            }
        }
    }

    /**
     * Ends an attempt after a failed match. It blocks the success callback, fills in any missing
     * blink and smile entries as FAILED, and appends the attempt, which already has tracking
     * FAILED from FaceMatchingDone.
     */
    public void OnFaceMatchEpicFail() {
        _fail = true;

        try {
            if (!_currentRunState.has("blink")) {
                _currentRunState.put("blink", new JSONObject("{ \"state\" : \"FAILED\"}"));
            }
            if (!_currentRunState.has("smile")) {
                _currentRunState.put("smile", new JSONObject("{ \"state\" : \"FAILED\"}"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        _resultRuns = ((GenuineIDActivity) getActivity()).getResultRuns();
        _resultRuns.put(_currentRunState);
        ((GenuineIDActivity)getActivity()).setResultRuns(_resultRuns);
        _currentRunState = new JSONObject();

        // The same run-count rule as OnFaceDetectionFail decides between the tutorial screen and
        // the failed-data path.
        if (_faceRuns<=1)
        {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        _faceOverlay.hideTimer();
                        _faceOverlay.hideEverything();
                        if (blinkTimerHandler != null) {
                            blinkTimerHandler.removeCallbacksAndMessages(null);
                        }
                        blinkTimerHandler = null;
                        if (smileTimerHandler != null) {
                            smileTimerHandler.removeCallbacksAndMessages(null);
                        }
                        smileTimerHandler = null;
                    }
                });
            }

            // Clearing these stops new matching and face-finding threads for this attempt.
            isoConformFaceFound = false;
            livenessDetectionStart = false;
            isFaceFound = false;

            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RelativeLayout _tutorialScreen = (RelativeLayout) getActivity().findViewById(R.id.tutorialScreen);
                        _tutorialScreen.setVisibility(View.VISIBLE);
                        Button tutorialBtn = (Button) getActivity().findViewById(R.id.tutorialBtn);

                        Drawable background = _tutorialScreen.getBackground();

                        if (background instanceof ShapeDrawable) {
                            ((ShapeDrawable)background).getPaint().setColor(((GenuineIDActivity)getActivity()).getBackgroundColor());
                        } else if (background instanceof GradientDrawable) {
                            ((GradientDrawable)background).setColor(((GenuineIDActivity)getActivity()).getBackgroundColor());
                        } else if (background instanceof ColorDrawable) {
                            ((ColorDrawable)background).setColor(((GenuineIDActivity)getActivity()).getBackgroundColor());
                        }

                        tutorialBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (getActivity() != null) {
                                    Vibrator v = (Vibrator) getActivity().getSystemService(getActivity().VIBRATOR_SERVICE);
                                    v.vibrate(vibratorShort);

                                    getActivity().getFragmentManager().popBackStack();

                                    ((GenuineIDActivity) getActivity()).switchToFaceCaptureTutorial();


                                    _faceRuns = _faceRuns + 1;
                                    ((GenuineIDActivity) getActivity()).setFaceRuns(_faceRuns);
                                }
                            }
                        });
                    }
                });
            }
            // Cleared after the UI work is posted, so a later attempt's success callback is not
            // blocked.
            _fail = false;
        } else{
            if (getActivity() != null) {
                Vibrator v = (Vibrator) getActivity().getSystemService(getActivity().VIBRATOR_SERVICE);
                v.vibrate(vibratorLong);
                Bitmap tmp = isoFaceImage;
                if (tmp == null){
                    tmp = backupIsoFaceImage;
                }
                ((GenuineIDActivity) getActivity()).assembleFailedData(tmp);
            }
        }

    }

    /**
     * Leaves the screen through the activity's back handling.
     */
    private void preDoOnAbort() {
        getActivity().onBackPressed();
    }

    /**
     * Restarts face detection from scratch on the UI thread. Resetting the run count to 0 means
     * the next failure shows the tutorial screen again.
     */
    public void startFace() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                getActivity().getFragmentManager().popBackStack();

                ((GenuineIDActivity) getActivity()).switchToFaceDetection();

                _faceRuns = 0;
                ((GenuineIDActivity) getActivity()).setFaceRuns(_faceRuns);
            }
        });
    }

    /**
     * Gives short haptic feedback, then restarts through startFace when an activity is attached.
     */
    public void doOnAbort(){
        if (getActivity() != null) {
            Vibrator v = (Vibrator) getActivity().getSystemService(getActivity().VIBRATOR_SERVICE);
            v.vibrate(vibratorShort);

            startFace();
        }
    }

}
