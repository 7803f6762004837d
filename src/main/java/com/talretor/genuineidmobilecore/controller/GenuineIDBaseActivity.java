/*
 * Abstract camera activity that runs an android.hardware.Camera preview on a SurfaceView supplied
 * by a subclass, with a TouchView overlay that shows tap-to-focus feedback. setupView must be
 * called first: it registers the activity as the surface's callback, installs the touch handler
 * and adds the overlay, which checkParams and setIsFocusing later use. When the surface is
 * created, the camera chosen by _cameraId is opened and the view is resized to the preview's
 * aspect. A preview size, focus mode and flash mode are then chosen, and preview frames go to this
 * activity as its preview callback; onPreviewFrame is not defined here, so concrete subclasses
 * must supply it. Autofocus callbacks and taps feed _isFocusing and the overlay, and
 * surfaceDestroyed stops and releases the camera.
 */
package com.talretor.genuineidmobilecore.controller;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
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
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

public abstract class GenuineIDBaseActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback, Camera.AutoFocusCallback, Camera.AutoFocusMoveCallback {
    private static final String TAG = "GenuineIDBaseActivity";

    /**
     * Written only through setIsFocusing, so it always matches the flag last pushed to the
     * overlay.
     */
    private boolean _isFocusing = false;

    public boolean isFocusing()
    {
        return _isFocusing;
    }

    /**
     * Updates and redraws the overlay before storing the flag, so _touchView must already exist;
     * calling this before setupView throws a NullPointerException.
     */
    public void setIsFocusing(boolean _focus)
    {
        _touchView.setIsFocusing(_focus);
        _touchView.invalidate();
        this._isFocusing = _focus;
    }

    /**
     * Null until surfaceCreated opens it, after a failed open, and after surfaceDestroyed; the
     * touch handler checks it before doing anything.
     */
    private Camera _camera = null;
    private SurfaceView _surfaceView = null;
    private SurfaceHolder _surfaceHolder = null;
    private TouchView _touchView = null;

    private Transformation2D2D _transformation2D2D = new Transformation2D2D();
    private CameraUtils _cameraUtils = new CameraUtils();

    Timer _timer = new Timer();
    private List<String> _focusModes = null;
    private List<String> _flashModes = null;
    private String _focusMode = Camera.Parameters.FOCUS_MODE_AUTO;

    private boolean _cameraHasAutoFocus = false;
    private boolean _timerIsWorking = false;
    /**
     * Computed from the surface size on the first tap and reused for every later tap.
     */
    private double[] _solution = null;

    /**
     * -1 means no preview size has been chosen yet; setupPreviewSize fills both fields together,
     * and from then on the getters return these cached values.
     */
    private int _width = -1;
    private int _height = -1;

    /**
     * Only the height takes part in the size choice made by getMinDistanceSize.
     */
    private int _wishWidth = 1920;
    private int _wishHeight = 1080;

    private static double _aspectRatio;

    /**
     * Read by Camera.open in surfaceCreated and by the orientation helper, so it must be set
     * before the surface is created.
     */
    private int _cameraId = 0;

    /**
     * Halved with integer division, 25 / 2 = 12, so the tap focus rectangle spans 24 units on each
     * axis.
     */
    private int _focusAreaSize = 25;

    @Override
    public void onAutoFocusMoving(boolean start, Camera camera) {
        Log.d(TAG, "auto focus move... " + start);
        if (start)
        {
            setIsFocusing(true);
        }
        else
        {
            setIsFocusing(false);
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        Log.d (TAG, "auto focus end.");
        setIsFocusing(false);
    }


    /**
     * Takes effect only before the preview size is first computed, because that size is cached in
     * _width and _height.
     */
    protected void setWishWidth (int width)
    {
        _wishWidth = width;
    }

    protected void setWishHeight (int height)
    {
        _wishHeight = height;
    }


    public TouchView getTouchView ()
    {
        return _touchView;
    }

    /**
     * This is the laid-out view size, which surfaceCreated stretches to the display width, not the
     * camera preview size; it is 0 before layout.
     */
    public int getStreamWidth ()
    {
        return _surfaceView.getWidth();
    }

    public int getStreamHeight ()
    {
        return _surfaceView.getHeight();
    }



    /**
     * The first call reads the open camera's supported sizes, so _camera must be open; later calls
     * return the cached value even after the camera changes.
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
     * Read only when the surface is created, so a later change waits until the surface is
     * recreated.
     */
    public void setCameraId (int id)
    {
        this._cameraId = id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }



    /**
     * Stores the chosen focus mode in _focusMode for surfaceCreated to apply, but sets only the
     * flash mode on params; it needs _camera open and _touchView present.
     */
    private Camera.Parameters checkParams (Camera.Parameters params)
    {
        List<Camera.Size> sizes = _camera.getParameters().getSupportedPreviewSizes();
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
                    _cameraHasAutoFocus = true;
                    _focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
                }
            }
            else
            {
                _cameraHasAutoFocus = false;
                if (_focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED))
                {
                    _focusMode = Camera.Parameters.FOCUS_MODE_FIXED;

                    // Without auto focus, taps cannot move the focus, so the overlay is disabled.
                    this._touchView.setDisabled(true);
                }
                // Checked after FIXED, so infinity wins when both are supported; if neither is,
                // _focusMode keeps its earlier value, initially FOCUS_MODE_AUTO.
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

        if (_flashModes != null)
        {
            // check, if auto-flash is available, otherwise turn off the flash.
            if (_flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO))
            {
                Log.d(TAG, "setting flash mode to: " + Camera.Parameters.FLASH_MODE_AUTO);
                params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            }
            else
            {
                Log.d(TAG, "setting flash mode to: " + Camera.Parameters.FLASH_MODE_OFF);
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
        }
        else
        {
            Log.d (TAG, "no flash modes available.");
        }

        return params;
    }

    /**
     * surfaceCreated and checkParams use the view, holder and overlay set here. Any failure is
     * only logged and can leave later fields null.
     */
    public void setupView (SurfaceView surfaceView)
    {
        try {

            _surfaceView = surfaceView;
            _surfaceHolder = _surfaceView.getHolder();
            _surfaceHolder.addCallback(this); // will be call to surfaceCreated
            _surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            // The event action is not checked, so every touch event the view receives starts a
            // focus attempt, and each event is consumed.
            _surfaceView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Log.d("focus", "on Touch Event!");
                    if (_camera != null) {

                        setIsFocusing(true);

                        Log.d("focus", event.getX() + " - " + event.getY());
                        if (_solution == null) {
                            _solution = _transformation2D2D.initialize2DMapping(
                                    _surfaceView.getWidth(),
                                    _surfaceView.getHeight());
                        }
                        // The focus point is always the overlay's centre; the touch position is
                        // only logged. A 1080 x 1920 overlay gives (540, 960).
                        double[] point = new double[]{_touchView.getWidth() / 2, _touchView.getHeight() / 2};
                        _touchView.setCoordX((int) point[0]);
                        _touchView.setCoordY((int) point[1]);
                        _touchView.setTapped(true);
                        _touchView.setSuccess(false);
                        _touchView.setNosuccess(false);
                        _touchView.setDraw(true);
                        _touchView.invalidate();

                        // The mapped point becomes the centre of the focus rectangle.
                        double[] result = _transformation2D2D.map(point, _solution);

                        double x = result[0];
                        double y = result[1];
                        // Example: a mapped point of (100, -40) gives Rect(88, -52, 112, -28),
                        // because the half size is 12.
                        final Rect targetFocusRect = new Rect(
                                (int) Math.round(x - _focusAreaSize / 2),
                                (int) Math.round(y - _focusAreaSize / 2),
                                (int) Math.round(x + _focusAreaSize / 2),
                                (int) Math.round(y + _focusAreaSize / 2));


                        Camera.Parameters params = _camera.getParameters();
                        // A one-shot autoFocus runs in FOCUS_MODE_AUTO; the callback below
                        // restores the preselected mode.
                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

                        // A focus area is set only when the camera accepts one; otherwise
                        // autofocus uses the camera's own area. 1000 is the highest weight
                        // Camera.Area allows.
                        if (params.getMaxNumFocusAreas() > 0)
                        {
                            List<Camera.Area> areas = new ArrayList<>();
                            areas.add(new Camera.Area(targetFocusRect, 1000));

                            params.setFocusAreas(areas);
                        }


                        Log.d(TAG, "areas: " + params.getFocusAreas());

                        try {
                            _camera.setParameters(params);
                            _camera.autoFocus(new Camera.AutoFocusCallback() {
                                @Override
                                public void onAutoFocus(boolean success, Camera camera) {
                                    // _focusMode is put back before the result is shown, so
                                    // continuous focus resumes after the tap.
                                    Camera.Parameters params = _camera.getParameters();
                                    params.setFocusMode(_focusMode);
                                    _camera.setParameters(params);
                                    if (success) {

                                        setIsFocusing(false);

                                        _touchView.setSuccess(true);
                                        _touchView.invalidate();
                                        // Leaves the success marker on screen for 400 ms before
                                        // the overlay stops drawing it; the failure branch does
                                        // the same.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                _touchView.setDraw(false);
                                                _touchView.invalidate();
                                            }
                                        }, 400);

                                    } else {

                                        setIsFocusing(false);

                                        _touchView.setNosuccess(true);
                                        _touchView.invalidate();
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                _touchView.setDraw(false);
                                                _touchView.invalidate();
                                            }
                                        }, 400);

                                    }
                                }
                            });
                        } catch (Exception e) {
                            // No autofocus callback will arrive after this failure, so the
                            // focusing state is cleared here.
                            setIsFocusing(false);
                            e.printStackTrace();
                        }
                    }
                    return true;
                }
            });

            // Attached to the surface's root view, which must be a ViewGroup; the listener above
            // can fire only after this step has run.
            _touchView = new TouchView (getApplicationContext());
            ViewGroup v = (ViewGroup)_surfaceView.getRootView();
            v.addView (_touchView);
        }
        catch (Exception ex)
        {
            Log.e (TAG, ex.getMessage());
        }
    }


    /**
     * Returns the first size whose height is nearest wishHeight, ignoring both widths; on a tie
     * the earlier size stays. For heights 720, 1088 and 1080 with a wish of 1080, the distances
     * are 360, 8 and 0, so 1080 wins. An empty list returns null.
     */
    private Camera.Size getMinDistanceSize(ArrayList<Camera.Size> sizes, int wishWidth, int wishHeight)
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


    /**
     * Returns the ratio nearest wish, keeping the earlier one on ties, or wish itself for an empty
     * list.
     */
    private Double getMinDistanceAspectRatio(ArrayList<Double> aspectRatios, Double wish)
    {
        Double aspectRatio = wish;

        Log.d (TAG, "wish: " + wish);
        if (aspectRatios.size() != 0)
        {
            double distance = 10000;
            for (int i = 0 ; i < aspectRatios.size () ; i++) {
                Log.d (TAG, aspectRatio + " - " + aspectRatios.get(i )+ " -- " + Math.abs(aspectRatios.get(i) - wish));
                if (distance > Math.abs(aspectRatios.get(i) - wish)) {
                    distance = Math.abs(aspectRatios.get(i) - wish);
                    aspectRatio = aspectRatios.get(i);
                }
            }
        }
        return aspectRatio;
    }


    /**
     * The returned size is chosen from every supported size of the open camera, by height alone,
     * through getMinDistanceSize.
     */
    private Camera.Size getPreviewSize (int wishWidth, int wishHeight)
    {
        Camera.Size result = null;

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);

        Point point = new Point();
        display.getSize(point);

        Log.d (TAG, "ar: " + ((double)size.x/size.y) + " " + size.x + " " + size.y);

        Log.d (TAG, "ar: " + ((double)size.x/size.y) + " " + size.x + " " + size.y);
        // Height over width of the real display, about 2.17 for 1080 x 2340; the loop below
        // compares each size's width over height against it using exact double equality.
        double aspectRatio = (double) size.y/size.x;

        Log.d (TAG, "ar: " + aspectRatio);

        List<Camera.Size> sizes = _camera.getParameters().getSupportedPreviewSizes();

        ArrayList<Camera.Size> minDistanceSizes = new ArrayList<>();
        ArrayList<Camera.Size> selectedSizes = new ArrayList<>();

        HashMap<Double, ArrayList<Camera.Size> > aspectRatios = new HashMap<>();

        for (int i = 0 ; i < sizes.size() ; i++)
        {
            if ( (double)sizes.get(i).width / sizes.get(i).height == aspectRatio )
            {
                selectedSizes.add(sizes.get(i));
            }
            Double ar = (double)sizes.get(i).width / sizes.get(i).height;
            ArrayList<Camera.Size> s = aspectRatios.get(ar);
            if (s == null)
            {
                s = new ArrayList<Camera.Size>();
            }
            s.add(sizes.get(i));

            aspectRatios.put(ar, s);

            minDistanceSizes.add(sizes.get(i));
        }

        result = getMinDistanceSize(minDistanceSizes, wishWidth, wishHeight);

        return result;
    }

    public Camera getCamera ()
    {
        return this._camera;
    }

    /**
     * Called lazily by the preview getters and by surfaceCreated; both fields are set at once, so
     * neither stays at -1.
     */
    private void setupPreviewSize ()
    {
        Camera.Size size = getPreviewSize (_wishWidth, _wishHeight);
        Log.d (TAG, "size selected: " + size.width + " x " + size.height);

        _width = size.width;
        _height = size.height;
    }

    boolean _backCamera = false;

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

        try
        {
            Log.d (TAG, "open camera " + _cameraId);
            // If opening fails, the method returns with _camera null, so taps and surfaceDestroyed
            // do nothing.
            _camera = Camera.open(_cameraId);
        }
        catch (RuntimeException e) {
            System.err.println(e);
            return;
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);

        ViewGroup.LayoutParams lp = _surfaceView.getLayoutParams();
        // The getters in this log line compute and cache the preview size on the first run, so the
        // check further down finds it already set.
        Log.d (TAG, "preview : " + this.getPreviewWidth () + " x " + this.getPreviewHeight());
        lp.width = size.x;
        // Treats the preview as rotated, so its width becomes the view's height. For a display
        // 1080 wide and a 1920 x 1080 preview, this gives 1080 * 1920 / 1080 = 1920; multiplying
        // first avoids early integer truncation.
        lp.height = size.x * getPreviewWidth()/getPreviewHeight();

        Log.d (TAG, "lp " + lp.width + " x " + lp.height);

        _surfaceView.setLayoutParams(lp);
        _surfaceView.setWillNotDraw(false);

        Camera.Parameters params = _camera.getParameters();

        // Failures while applying size, format or flash are only logged, and setup continues.
        try {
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

        // Reads the parameters again, so the focus mode is applied on top of what the camera
        // accepted above.
        params = _camera.getParameters();
        try {
            params.setFocusMode(_focusMode);
            _camera.setParameters(params);

            try {
                _camera.setPreviewCallback(this);

                _camera.setPreviewDisplay(_surfaceHolder);
                _camera.startPreview();

                if (_cameraHasAutoFocus) {
                    _camera.setAutoFocusMoveCallback(this);
                }
            }
            catch (Exception e) {
                System.err.println(e);
                // Returning here skips the orientation setup below.
                return;
            }
        }
        catch (Exception e)
        {
            Log.d (TAG, e.getMessage());
        }

        CameraUtils.setCameraDisplayOrientation (this, this._cameraId, _camera);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Re-applies the orientation on every format or size change of the surface.
        CameraUtils.setCameraDisplayOrientation (this, this._cameraId, _camera);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.d (TAG, "surface destroyed...");
        // Preview is stopped and the frame callback cleared before release, so no callback runs
        // against a released camera. Setting _camera to null makes the touch handler ignore taps
        // until the surface is recreated. A camera that failed to open has nothing to stop.
        if (_camera == null) {
            return;
        }
        _camera.stopPreview();
        _camera.setPreviewCallback(null);
        
        _camera.release();
        _camera = null;
    }

    public boolean isBackCamera()
    {
        return this._backCamera;
    }
}
