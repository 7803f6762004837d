package com.talretor.mobile.capture.fragment;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talretor.genuineidmobilecore.controller.GenuineIDBaseCameraFragment;
import com.talretor.genuineidmobilecore.core.Sharpness;
import com.talretor.mobile.capture.R;
import com.talretor.mobile.capture.configuration.Config;
import com.talretor.mobile.capture.configuration.DocumentType;
import com.talretor.mobile.capture.controller.GenuineIDActivity;
import com.talretor.mobile.capture.databinding.FragmentVideoBinding;
import com.talretor.mobile.capture.nativecode.Video;
import com.talretor.mobile.capture.view.VideoOverlay;

/**
 * Video step of the capture, on the back camera. The recording starts once the guide frame holds
 * enough feature points of the document; from then on every frame is tracked against the one
 * before it while the user tilts the document, first to the left, then forward, and the progress
 * bar fills. After RECORD_FRAMES tracked frames the activity marks the video done and assembles
 * the data. When the document leaves the frame, the fail view offers a retry, which starts the
 * recording over.
 */
public class VideoFragment extends GenuineIDBaseCameraFragment {
    public static String TAG = "VideoFragment";

    /**
     * Tracked frames one recording lasts. The first half asks for a tilt to the left, the second
     * half for a tilt forward.
     */
    static final int RECORD_FRAMES = 30;

    /**
     * Width of the portrait frames the document is tracked in.
     */
    private static final int WORKING_WIDTH = 480;

    private FragmentVideoBinding _binding = null;
    private VideoOverlay _overlay = null;
    private TextView _tiltText = null;

    private Video _video = null;
    private Sharpness _sharpness = new Sharpness();

    /**
     * Guide frame in screen pixels, placed as the capture screen places it: the screen width at
     * the document's aspect ratio, centred vertically.
     */
    private int _magicUI_UL_X, _magicUI_UL_Y, _magicUI_LR_X, _magicUI_LR_Y;

    /**
     * One frame is processed at a time, on its own thread; frames arriving meanwhile are dropped.
     */
    private volatile boolean _processing = false;
    private volatile boolean _recording = false;
    private volatile boolean _failed = false;
    private volatile boolean _done = false;

    /**
     * Frames tracked in the current recording.
     */
    private int _frames = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCurrentFragmentName("VideoFragment");
        setCameraId(0);

        // The constructor does not call init.
        _video = new Video(getActivity());
        _video.init();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        _binding = FragmentVideoBinding.inflate(inflater, container, false);
        mView = _binding.getRoot();

        setView();

        return mView;
    }

    private void setView() {
        GenuineIDActivity activity = (GenuineIDActivity) getActivity();

        SurfaceView preview = new SurfaceView(activity);
        RelativeLayout.LayoutParams surfaceParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        surfaceParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        preview.setLayoutParams(surfaceParams);

        _overlay = new VideoOverlay(activity);
        _overlay.setFontColor(activity.getFontColor2());
        _overlay.setTextFont(activity.getSecondaryTextFont());

        double ratio = 100.0 / 150.0;
        if(activity.getDocumentType() == DocumentType.TD1 || activity.getDocumentType() == DocumentType.TD3) {
            ratio = Config.getHeightMM(activity.getDocumentType()) / Config.getWidthMM(activity.getDocumentType());
        }

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        int halfDistance = (int) (size.x * ratio / 2);

        _magicUI_UL_X = 0;
        _magicUI_UL_Y = size.y / 2 - halfDistance;
        _magicUI_LR_X = size.x;
        _magicUI_LR_Y = size.y / 2 + halfDistance;

        _overlay.ul_X = _magicUI_UL_X;
        _overlay.ul_Y = _magicUI_UL_Y;
        _overlay.ur_X = _magicUI_LR_X;
        _overlay.ur_Y = _magicUI_UL_Y;
        _overlay.lr_X = _magicUI_LR_X;
        _overlay.lr_Y = _magicUI_LR_Y;
        _overlay.ll_X = _magicUI_UL_X;
        _overlay.ll_Y = _magicUI_LR_Y;

        // The base class puts the overlay right above the preview, below the views of the layout.
        super.setupView(preview, _overlay);
        _binding.getRoot().addView(preview, 0);

        _tiltText = new TextView(activity);
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        textParams.addRule(RelativeLayout.ABOVE, R.id.progress_bar);
        textParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        _tiltText.setLayoutParams(textParams);
        _tiltText.setTextColor(activity.getFontColor1());
        _tiltText.setTextSize(20);
        _binding.getRoot().addView(_tiltText, _binding.getRoot().indexOfChild(_binding.videoFailView));

        activity.renderButton(_binding.videoFailBtn);
        _binding.videoFailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restart();
            }
        });

        restart();
    }

    /**
     * Back to waiting for the document, with a new tracker.
     */
    private void restart() {
        _recording = false;
        _frames = 0;
        _video.createTracker();

        _overlay.setStartState(true);
        _overlay.invalidate();
        _binding.progressBar.setProgress(0);
        _binding.recordIcon.setVisibility(View.INVISIBLE);
        _tiltText.setVisibility(View.INVISIBLE);
        _binding.videoFailView.setVisibility(View.GONE);

        _failed = false;
    }

    /**
     * Frames are turned to portrait whole and scaled to WORKING_WIDTH; the guide frame is mapped
     * onto them as the capture screen maps it.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if(_processing || _failed || _done) {
            return;
        }
        _processing = true;

        int frameWidth = WORKING_WIDTH;
        int frameHeight = getPreviewWidth() * WORKING_WIDTH / getPreviewHeight();

        int realFrameWidth = getActivity().getWindow().getDecorView().getWidth();
        int realFrameHeight = getActivity().getWindow().getDecorView().getHeight();

        double f = ((double) realFrameWidth / (double) frameWidth);
        double f2 = ((double) frameWidth * (double) realFrameHeight / (double) realFrameWidth);

        final int x = Math.max(0, (int) (_magicUI_UL_X / f));
        final int y = Math.max(0, (int) (_magicUI_UL_Y / f) - ((int) (f2) - frameHeight) / 2);
        final int w = Math.min(frameWidth, (int) (_magicUI_LR_X / f)) - x;
        final int h = Math.min(frameHeight, (int) (_magicUI_LR_Y / f) - ((int) (f2) - frameHeight) / 2) - y;

        _sharpness.getBitmapFromBytes(data, getPreviewWidth(), getPreviewHeight(), 0, 0, getPreviewWidth(), getPreviewHeight());
        final Bitmap frame = Bitmap.createScaledBitmap(
                Bitmap.createBitmap(Sharpness.image, Sharpness.imageWidth, Sharpness.imageHeight, Bitmap.Config.ARGB_8888),
                frameWidth, frameHeight, true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                processFrame(frame, x, y, w, h);
                _processing = false;
            }
        }).start();
    }

    /**
     * Before the recording, the guide frame is searched for feature points; once there are enough,
     * the frame becomes the tracker's reference. During the recording, each frame is matched
     * against the one before it and the tracked points must stay inside the guide frame.
     */
    private void processFrame(Bitmap frame, int x, int y, int w, int h) {
        if(!_recording) {
            Bitmap crop = Bitmap.createBitmap(frame, x, y, w, h);
            if(_video.findFeatures(crop, 1)) {
                Log.d(TAG, "document found, recording.");
                _video.initTracker(frame);
                _frames = 0;
                _recording = true;
                showProgress(0);
            }
            return;
        }

        _frames++;
        _video.matchDocument(frame, x, y, w, h, 1, _frames);

        if(!Video.featuresInsideFrame) {
            Log.d(TAG, "document lost after " + _frames + " frames.");
            _failed = true;
            showFail();
        } else if(_frames >= RECORD_FRAMES) {
            _done = true;
            done();
        } else {
            showProgress(_frames);
        }
    }

    private void showProgress(final int frames) {
        if(getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _overlay.setStartState(false);
                _overlay.invalidate();
                _binding.recordIcon.setVisibility(View.VISIBLE);
                _binding.progressBar.setProgress(frames * 100 / RECORD_FRAMES);
                _tiltText.setText(frames < RECORD_FRAMES / 2 ? R.string.tilt_left : R.string.tilt_forward);
                _tiltText.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showFail() {
        if(getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _binding.recordIcon.setVisibility(View.INVISIBLE);
                _binding.videoFailView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void done() {
        if(getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _binding.progressBar.setProgress(100);
                ((GenuineIDActivity) getActivity()).setVideoDone(true);
                ((GenuineIDActivity) getActivity()).assembleData();
            }
        });
    }
}
