package com.talretor.genuineidmobilecore.controller;

import android.app.Fragment;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.Image;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.talretor.genuineidmobilecore.utils.CameraUtils;
import com.talretor.genuineidmobilecore.utils.Transformation2D2D;
import com.talretor.genuineidmobilecore.view.TouchView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base fragment that drives a Camera preview on a SurfaceView, with tap-to-focus feedback drawn by
 * a TouchView overlay: the fragment twin of GenuineIDBaseActivity. Subclasses call setupView from
 * onCreateView, possibly before the SurfaceView has a parent; the overlay is put right above the
 * preview in onViewCreated. The camera is opened in onResume (or in surfaceCreated, should that
 * come first), delivers NV21 frames to onPreviewFrame, and is released in onPause.
 */
public abstract class GenuineIDBaseCameraFragment extends Fragment implements SurfaceHolder.Callback, Camera.PreviewCallback, Camera.AutoFocusCallback, Camera.AutoFocusMoveCallback {
    private static final String TAG = "GenuineIDBaseCameraFragment";

    /**
     * The fragment's inflated layout, set by subclasses in onCreateView.
     */
    protected View mView = null;

    private String _currentFragmentName = "";

    private boolean _isFocusing = false;
    private boolean _isProcessing = false;

    /**
     * Set by subclasses. This base class only has the Camera1 path (onPreviewFrame with NV21
     * bytes), so the flag is only kept.
     */
    private boolean _legacy = true;

    /**
     * Whether flashOn may switch the torch on.
     */
    private boolean _enableLight = false;

    public boolean isFocusing()
    {
        return _isFocusing;
    }

    /**
     * The overlay is updated before the flag is stored. _touchView must already exist, so this is
     * only valid after setupView.
     */
    private void setIsFocusing(boolean _focus)
    {
        _touchView.setIsFocusing(_focus);
        _touchView.invalidate();
        this._isFocusing = _focus;
    }

    private Camera _camera = null;
    private SurfaceView _surfaceView = null;
    private SurfaceHolder _surfaceHolder = null;
    private TouchView _touchView = null;
    private boolean _surfaceExists = false;

    private Transformation2D2D _transformation2D2D = new Transformation2D2D();

    private List<String> _focusModes = null;
    private List<String> _flashModes = null;
    private String _focusMode = Camera.Parameters.FOCUS_MODE_AUTO;

    private boolean _cameraHasAutoFocus = false;
    /**
     * Built on the first tap from the preview's size.
     */
    private double[] _solution = null;

    private int _width = -1;
    private int _height = -1;

    /**
     * Only the wished height takes part in choosing a preview size.
     */
    private int _wishWidth = 1920;
    private int _wishHeight = 1080;

    private int _cameraId = 0;
    private boolean _backCamera = true;

    private int _focusAreaSize = 25;

    public void setCurrentFragmentName(String name)
    {
        this._currentFragmentName = name;
    }

    public void setLegacy(boolean legacy)
    {
        this._legacy = legacy;
    }

    public void setProcessing(boolean processing)
    {
        this._isProcessing = processing;
    }

    public void enableLight(boolean enable)
    {
        this._enableLight = enable;
    }

    /**
     * Switches the torch on, when light is enabled and the camera offers a torch.
     */
    public void flashOn()
    {
        if (_enableLight && _camera != null && _flashModes != null && _flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
        {
            Log.d(TAG, _currentFragmentName + ": flash on.");
            Camera.Parameters params = _camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            _camera.setParameters(params);
        }
    }

    public void flashOff()
    {
        if (_camera != null && _flashModes != null && _flashModes.contains(Camera.Parameters.FLASH_MODE_OFF))
        {
            Log.d(TAG, _currentFragmentName + ": flash off.");
            Camera.Parameters params = _camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            _camera.setParameters(params);
        }
    }

    @Override
    public void onAutoFocusMoving(boolean start, Camera camera) {
        Log.d(TAG, "auto focus move... " + start);
        setIsFocusing(start);
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        Log.d (TAG, "auto focus end.");
        setIsFocusing(false);
    }

    /**
     * Camera1 frames: NV21 bytes of getPreviewWidth() x getPreviewHeight() (landscape).
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
    }

    /**
     * Frames of a camera2 source. This base class opens Camera1 only, so it never calls this.
     */
    public void onPreviewFrame(Image frame, int width, int height) {
    }

    public TouchView getTouchView ()
    {
        return _touchView;
    }

    /**
     * -1 means the size has not been computed yet. Computing it needs an open camera with at least
     * one supported preview size. The cached size is kept for the life of the fragment.
     */
    public int getPreviewWidth ()
    {
        if (_width == -1)
        {
            setupPreviewSize();
        }
        return _width;
    }

    public int getPreviewHeight ()
    {
        if (_height == -1)
        {
            setupPreviewSize();
        }
        return _height;
    }

    /**
     * The frame as it stands on the portrait screen: the preview's axes swapped.
     */
    public int getFrameWidth ()
    {
        return getPreviewHeight();
    }

    public int getFrameHeight ()
    {
        return getPreviewWidth();
    }

    /**
     * 0 is the back camera, 1 the front camera. Must be set before the camera is opened.
     */
    public void setCameraId (int id)
    {
        this._cameraId = id;
        this._backCamera = (id == Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public boolean isBackCamera()
    {
        return this._backCamera;
    }

    public Camera getCamera ()
    {
        return this._camera;
    }

    /**
     * Picks a focus mode and switches the flash off on params. The focus mode is only stored in
     * _focusMode here and applied afterwards in openCamera.
     */
    private Camera.Parameters checkParams (Camera.Parameters params)
    {
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        for (Camera.Size size : sizes)
        {
            Log.d(TAG, "previewsizes: " + size.width + " x " + size.height);
        }

        _focusModes = params.getSupportedFocusModes();
        Log.d (TAG, "focusModes: " + _focusModes);

        _flashModes = params.getSupportedFlashModes();
        Log.d (TAG, "flashModes: " + _flashModes);

        if (_focusModes != null)
        {
            // prefer continuous-picture when auto focus is available, otherwise fall back to a fixed focus mode
            if (_focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
            {
                _focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
                _cameraHasAutoFocus = true;
                if (_focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    _focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
                }
            }
            else
            {
                // Either mode disables tap-to-focus on the overlay.
                _cameraHasAutoFocus = false;
                if (_focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED))
                {
                    _focusMode = Camera.Parameters.FOCUS_MODE_FIXED;

                    this._touchView.setDisabled(true);
                }
                if (_focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY))
                {
                    _focusMode = Camera.Parameters.FOCUS_MODE_INFINITY;

                    this._touchView.setDisabled(true);
                }
            }

            Log.d (TAG, "focus mode preselected: " + _focusMode);
        }
        else
        {
            Log.d (TAG, "no focus modes available.");
        }

        // The light is switched on only on request, through flashOn.
        if (_flashModes != null && _flashModes.contains(Camera.Parameters.FLASH_MODE_OFF))
        {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }

        return params;
    }

    /**
     * Registers the preview and its overlay. Runs before the surface is created, so that
     * surfaceCreated reaches this fragment; the SurfaceView need not have a parent yet.
     */
    public void setupView (SurfaceView surfaceView, TouchView touchView)
    {
        _surfaceView = surfaceView;
        _touchView = touchView;
        _surfaceHolder = _surfaceView.getHolder();
        _surfaceHolder.addCallback(this);
        _surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // The front camera gets no overlay drawing beyond the tap feedback, as a fixed-focus
        // camera would.
        if (!isBackCamera())
        {
            _touchView.setDisabled(true);
        }

        _surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("focus", "on Touch Event!");
                // Taps are consumed even when no camera is open, for example after onPause.
                if (_camera != null && _cameraHasAutoFocus) {

                    setIsFocusing(true);

                    Log.d("focus", event.getX() + " - " + event.getY());
                    if (_solution == null) {
                        _solution = _transformation2D2D.initialize2DMapping(
                                _surfaceView.getWidth(),
                                _surfaceView.getHeight());
                    }
                    // The focus point is always the centre of the preview. The tap coordinates
                    // are only logged. The overlay draws its marker at its own centre.
                    double[] point = new double[]{_surfaceView.getWidth() / 2, _surfaceView.getHeight() / 2};
                    _touchView.setCoordX(_touchView.getWidth() / 2);
                    _touchView.setCoordY(_touchView.getHeight() / 2);
                    _touchView.setTapped(true);
                    _touchView.setSuccess(false);
                    _touchView.setNosuccess(false);
                    _touchView.setDraw(true);
                    _touchView.invalidate();

                    double[] result = _transformation2D2D.map(point, _solution);

                    double x = result[0];
                    double y = result[1];
                    final Rect targetFocusRect = new Rect(
                            (int) Math.round(x - _focusAreaSize / 2),
                            (int) Math.round(y - _focusAreaSize / 2),
                            (int) Math.round(x + _focusAreaSize / 2),
                            (int) Math.round(y + _focusAreaSize / 2));

                    try {
                        Camera.Parameters params = _camera.getParameters();
                        // Auto mode is set for the duration of the one-shot autoFocus call. The
                        // callback below restores _focusMode.
                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

                        if (params.getMaxNumFocusAreas() > 0)
                        {
                            List<Camera.Area> areas = new ArrayList<>();
                            // 1000 is the highest weight Camera.Area accepts.
                            areas.add(new Camera.Area(targetFocusRect, 1000));
                            params.setFocusAreas(areas);
                        }

                        Log.d(TAG, "areas: " + params.getFocusAreas());

                        _camera.setParameters(params);
                        _camera.autoFocus(new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean success, Camera camera) {
                                // The preferred focus mode is restored whether or not focusing
                                // succeeded.
                                if (_camera != null) {
                                    Camera.Parameters params = _camera.getParameters();
                                    params.setFocusMode(_focusMode);
                                    _camera.setParameters(params);
                                }

                                setIsFocusing(false);

                                if (success) {
                                    _touchView.setSuccess(true);
                                } else {
                                    _touchView.setNosuccess(true);
                                }
                                _touchView.invalidate();
                                // The success or failure marker stays visible for 400 ms before
                                // the overlay stops drawing.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        _touchView.setDraw(false);
                                        _touchView.invalidate();
                                    }
                                }, 400);
                            }
                        });
                    } catch (Exception e) {
                        setIsFocusing(false);
                        e.printStackTrace();
                    }
                }
                return true;
            }
        });
    }

    /**
     * Puts the overlay right above the preview, once the subclass has placed the preview in its
     * layout: below the views the subclass stacked over the preview.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (_touchView != null && _touchView.getParent() == null && _surfaceView.getParent() instanceof ViewGroup)
        {
            ViewGroup parent = (ViewGroup) _surfaceView.getParent();
            parent.addView(_touchView, parent.indexOfChild(_surfaceView) + 1,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        openCamera();
        // A surface that outlived the pause (the window stayed visible) gets the preview again
        // here; otherwise surfaceCreated starts it.
        if (_surfaceExists)
        {
            startPreview();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseCamera();
    }

    /**
     * Chooses the first size whose height is closest to wishHeight; wishWidth does not take part.
     * Example: heights 720 and 1080 with a wish of 1080 pick 1080. Returns null for an empty list.
     */
    private Camera.Size getMinDistanceSize(List<Camera.Size> sizes, int wishWidth, int wishHeight)
    {
        Camera.Size size = null;
        if (sizes.size() != 0)
        {
            double distance = 10000;
            int bestIndex = 0;
            for (int i = 0 ; i < sizes.size () ; i++) {
                if (distance > Math.abs(sizes.get(i).height - wishHeight)) {
                    distance = Math.abs(sizes.get(i).height - wishHeight);
                    bestIndex = i;
                }
            }
            size = sizes.get(bestIndex);
        }
        return size;
    }

    private void setupPreviewSize ()
    {
        Camera.Size size = getMinDistanceSize(_camera.getParameters().getSupportedPreviewSizes(), _wishWidth, _wishHeight);
        // size is dereferenced directly, so the camera must report at least one preview size.
        Log.d (TAG, "size selected: " + size.width + " x " + size.height);

        _width = size.width;
        _height = size.height;
    }

    /**
     * Opens the camera by id, unless it is open already, and sets the preview size, NV21 and the
     * focus mode. Frames go to onPreviewFrame from here on, once the preview runs. On failure
     * _camera stays null.
     */
    private void openCamera ()
    {
        if (_camera != null)
        {
            return;
        }

        try
        {
            Log.d (TAG, _currentFragmentName + ": open camera " + _cameraId);
            _camera = Camera.open(_cameraId);
        }
        catch (RuntimeException e) {
            System.err.println(e);
            return;
        }

        Camera.Parameters params = _camera.getParameters();

        try {
            // If anything here throws, the error is logged and the camera keeps its default
            // preview size and format.
            params = checkParams (params);
            if (_width == -1) {
                setupPreviewSize();
            }
            params.setPreviewSize(_width, _height);
            params.setPreviewFormat(ImageFormat.NV21);

            _camera.setParameters (params);
        }
        catch (Exception e)
        {
            Log.d (TAG, e.getMessage() + " previewsize...");
        }

        // Fetched again so that the focus mode is applied on top of whatever the block above
        // managed to set.
        params = _camera.getParameters();
        try {
            params.setFocusMode(_focusMode);
            _camera.setParameters(params);
        }
        catch (Exception e)
        {
            Log.d (TAG, e.getMessage());
        }

        _camera.setPreviewCallback(this);
    }

    /**
     * Sizes the preview to the screen width at the preview's aspect ratio and starts it on the
     * surface.
     */
    private void startPreview ()
    {
        if (_camera == null)
        {
            return;
        }

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);

        ViewGroup.LayoutParams lp = _surfaceView.getLayoutParams();
        Log.d (TAG, "preview : " + this.getPreviewWidth () + " x " + this.getPreviewHeight());
        // Preview sizes are landscape, so the portrait view height is the screen width scaled by
        // width / height. Example: screen width 1080 and preview 1920x1080 give 1920.
        lp.width = size.x;
        lp.height = size.x * getPreviewWidth()/getPreviewHeight();
        _surfaceView.setLayoutParams(lp);
        _surfaceView.setWillNotDraw(false);

        try {
            _camera.setPreviewDisplay(_surfaceHolder);
            _camera.startPreview();

            // Focus-move events are only requested when auto focus was detected in checkParams.
            if (_cameraHasAutoFocus) {
                _camera.setAutoFocusMoveCallback(this);
            }
        }
        catch (Exception e) {
            System.err.println(e);
            return;
        }

        CameraUtils.setCameraDisplayOrientation (getActivity(), this._cameraId, _camera);
    }

    /**
     * The preview is stopped and the frame callback cleared before release, so no callback runs
     * against a released camera.
     */
    private void releaseCamera ()
    {
        if (_camera != null)
        {
            Log.d (TAG, _currentFragmentName + ": release camera " + _cameraId);
            _camera.stopPreview();
            _camera.setPreviewCallback(null);
            _camera.release();
            _camera = null;
        }
        _isFocusing = false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        _surfaceExists = true;
        if (isResumed())
        {
            openCamera();
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        if (_camera != null)
        {
            CameraUtils.setCameraDisplayOrientation (getActivity(), this._cameraId, _camera);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.d (TAG, "surface destroyed...");
        _surfaceExists = false;
        if (_camera != null)
        {
            _camera.stopPreview();
        }
    }
}
