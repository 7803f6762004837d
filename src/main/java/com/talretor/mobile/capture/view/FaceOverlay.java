/*
 * Draws a camera-preview overlay for a face capture flow: a dimmed background with a round window,
 * a rotating loading arc, prompt texts, countdown rings, a landmark mesh over a detected face, and
 * boxes around the mouth or eyes. Callers pass detection results through the setFace, setFaces,
 * setSmilingResult, setMatchingResult and setBlinkSuccess methods, which store them in fields and
 * request a redraw. The show methods switch which prompt is visible, each first clearing every
 * flag through hideEverything. ValueAnimators write the radius, text offsets, spinner angle and
 * mesh alpha into fields on each frame and invalidate, and onDraw reads all of this state in a
 * fixed order through one shared Paint.
 */
package com.talretor.mobile.capture.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;

import com.talretor.mobile.capture.R;
import com.talretor.mobile.capture.facedetection.GenuineIDFaceBaseFragment;
import com.talretor.mobile.capture.helper.Util;

import java.util.ArrayList;

/**
 * Every drawing step reuses mTextPaint, so each step sets the color, style, stroke width and alpha
 * it relies on. A step that leaves one of these unset inherits whatever the step before it left,
 * which makes the order of steps in onDraw significant.
 */
public class FaceOverlay extends View {

    private static final String TAG = "FaceOverlayView";

    private boolean _debug = false;
    private boolean _blinkResult = true;
    /**
     * All colors start as white until the setters below replace them. Several drawing steps
     * override the alpha after applying one of these colors.
     */
    private int _backgroundColor = Color.WHITE;
    private int _primaryColor = Color.WHITE;
    private int _faceColor1 = Color.WHITE;
    private int _faceColor2 = Color.WHITE;
    private int _warnColor = Color.WHITE;
    private int _faceTrackColor = Color.WHITE;
    private int _faceFeatureColor = Color.WHITE;
    private int _fontColor1 = Color.WHITE;
    private int _fontColor2 = Color.WHITE;
    /**
     * Asset path of a typeface. An empty string keeps the paint's current typeface. When it is
     * set, the text helpers load it from assets on every call.
     */
    private String _textFont = "";

    private int _x1, _y1, _x2, _y2;
    /**
     * Matching face box in view pixels. When all four values are non-zero, onDraw outlines the box
     * and drops the rectangle list, which also removes the landmark mesh.
     */
    private int _faceX1, _faceY1, _faceX2, _faceY2;
    private int _wholeImageWidth, _wholeImageHeight, _croppedImageWidth, _croppedImageHeight, _processedImageWidth, _processedImageHeight;
    private double _processingTimeFace, _processingTimeIso, _processingTimeReference, _processingTime;
    private double _processingTimeFaceMatch, _processingTimeSmile;
    private boolean _faceFound, _enoughFound, _isoFound;
    private boolean _matchingResult, _smileSuccess;
    /**
     * Landmark coordinates drawn as a mesh. onDraw reads indices up to 67, so when the arrays are
     * non-null and non-empty, both must hold at least 68 entries. The failure and light prompts
     * reset them to null to remove the mesh.
     */
    private int[] _xs = null, _ys = null;
    private double _rotationPitch, _rotationRoll, _rotationYaw;
    private double[] _lFrame;
    /**
     * Mouth and eye boxes are held as parallel arrays: one box per index of the x1 array, so the
     * other three arrays must be at least that long.
     */
    private int[] _x1MouthFrame;
    private int[] _y1MouthFrame;
    private int[] _x2MouthFrame;
    private int[] _y2MouthFrame;
    private int[] _x1EyesFrame;
    private int[] _y1EyesFrame;
    private int[] _x2EyesFrame;
    private int[] _y2EyesFrame;
    private double _processingTimeBlink;
    private int _remainingBlinks;

    /**
     * Latches to true the first time setBlinkSuccess reports closed eyes. It is assigned only in
     * that method and only ever to true.
     */
    private boolean _closeEyes;
    private boolean _blinkSuccess;

    private Paint mPaint;
    private Paint mTextPaint;
    /**
     * Both values are degrees. mDisplayOrientation feeds the matrix setup, and mOrientation
     * rotates the canvas before the background and prompts are drawn.
     */
    private int mDisplayOrientation;
    private int mOrientation;
    /**
     * Preview size passed by setFace and setFaces. onDraw lays everything out with getWidth and
     * getHeight.
     */
    private int _height;
    private int _width;
    private boolean _backCamera;

    private GenuineIDFaceBaseFragment.Phase _phase = GenuineIDFaceBaseFragment.Phase.FACERECOGNITION;
    Typeface typeFaceFontAwesome = null;
    Typeface typeFaceFontOCRAStd = null;

    private ArrayList<RectF> mRectFaces;
    private Camera.Face[] mFaces;

    /**
     * Refers to this view, so the anonymous animator listeners can call invalidate on it.
     */
    FaceOverlay _that = null;
    float _blueAlpha = 0;
    ValueAnimator _blueAlphaAnimator = null;

    /**
     * Field initializers run after View's constructor has returned, so getResources is available
     * for the dp conversions here. _rHeight rests at 50dp and is swept by animateRHeight.
     */
    float _rHeight = getPixelFromDP(50);
    ValueAnimator _rHeightAnimator = null;

    /**
     * Radius of the clear window in the background mask. onLayout sets it to a third of the width,
     * and animateRadius changes it temporarily.
     */
    float _radius = 0;
    ValueAnimator _radiusAnimator = null;

    /**
     * Alpha of the landmark mesh, cast to int when applied. animateFaceAlpha sweeps it from 120
     * down to 0.
     */
    float faceAlpha = getPixelFromDP(10);
    ValueAnimator _alphaAnimator = null;

    /**
     * Horizontal offsets in pixels, added to the x positions of the prompts. The text animator
     * keeps them in the ratio 1 : 1.3 : 1.6.
     */
    float variableTextSize1 = getPixelfromTextSizeDP(10), variableTextSize2 = getPixelfromTextSizeDP(10), variableTextSize3 = getPixelfromTextSizeDP(10);
    ValueAnimator _textAnimator = null;

    /**
     * Start angle, in degrees, of the 80 degree spinner arc.
     */
    int _loadingAngle = 0;
    ValueAnimator _loadingAnimator = null;

    /**
     * Visibility flags for each overlay element. hideEverything clears them all. The initial
     * values show the inner circle, the spinner and the selfie text.
     */
    boolean showInnerCircle = true;
    boolean showInnerRedCircle = false;

    boolean showTextSelfie = true;
    boolean showTextPositionFace = false;
    boolean showTextSmile = false;
    boolean showTextBlink = false;
    boolean showTextThankYou = false;
    boolean showTextFail = false;
    boolean showTextMatchFail = false;
    boolean showTextMatchEpicFail = false;
    boolean showTextLight = false;

    boolean showLoadingSpinner = true;

    /**
     * Alpha for the background mask, out of 255. 210 is about 82 percent opacity.
     */
    int backgroundAlpha = 210;

    /**
     * Countdown state for two rings. Each ring's sweep grows as its count falls from the full
     * value toward zero.
     */
    private boolean showIsoTimer = false;
    private int _fullIsoTime = 8;
    private int _timeIsoCount = 8;
    private boolean showTimer = false;
    private int _fullTime = 10;
    private int _timeCount = 10;

    /**
     * initialize must run first so the paints exist before any draw. The spinner starts at once,
     * and its listener's invalidate calls drive the first frames.
     */
    public FaceOverlay(Context context) {
        super(context);

        initialize();
        _that = this;

        typeFaceFontAwesome = Typeface.createFromAsset(context.getAssets(), "fonts/fontawesome-webfont.ttf");
        typeFaceFontOCRAStd = Typeface.createFromAsset(context.getAssets(), "fonts/OCRAStd.ttf");

        animateLoading();
    }

    /**
     * Overrides View's method but sets no View background. It only stores the color used for the
     * mask, the window ring and the ISO ring. There is no invalidate, so the change shows on the
     * next draw.
     */
    @Override
    public void setBackgroundColor(int color) {

        _backgroundColor = color;
    }

    /**
     * Used for the spinner, the prompt texts and the inner circle.
     */
    public void setPrimaryColor(int color) {

        _primaryColor = color;
    }

    public void setFaceColor1(int color) {

        _faceColor1 = color;
    }

    public void setFaceColor2(int color) {

        _faceColor2 = color;
    }

    /**
     * Used by the main timer ring.
     */
    public void setWarnColor(int color) {

        _warnColor = color;
    }

    public void setFaceTrackColor(int color) {

        _faceTrackColor = color;
    }

    public void setFaceFeatureColor(int color) {

        _faceFeatureColor = color;
    }

    public void setFontColor1(int color) {

        _fontColor1 = color;
    }

    /**
     * Used by the inner text helpers, including the selfie prompt.
     */
    public void setFontColor2(int color) {

        _fontColor2 = color;
    }

    public void setTextFont(String textFont) {

        _textFont = textFont;
    }

    /**
     * Resets both the full and the current count, so the ring starts with zero sweep. The full
     * value must be positive, because onDraw divides 360 by it.
     */
    public void initIsoTime(int fullIsoTime) {

        _fullIsoTime = fullIsoTime;
        _timeIsoCount = fullIsoTime;
    }
    /**
     * A lower count lengthens the ring. There is no invalidate here; the next draw picks up the
     * value.
     */
    public void setIsoTimer(int isoTime) {

        _timeIsoCount = isoTime;
    }

    /**
     * The show and hide timer methods only toggle a flag. The ring appears or disappears on the
     * next draw.
     */
    public void showIsoTimer() {

        showIsoTimer = true;
    }

    public void hideIsoTimer() {

        showIsoTimer = false;
    }

    /**
     * Same contract as initIsoTime, but for the outer timer ring.
     */
    public void initTime(int fullTime) {

        _fullTime = fullTime;
        _timeCount = fullTime;
    }
    public void setTimer(int time) {

        _timeCount = time;
    }

    public void showTimer() {

        showTimer = true;
    }

    public void hideTimer() {

        showTimer = false;
    }

    public void setPhase(GenuineIDFaceBaseFragment.Phase phase) {

        _phase = phase;
    }

    /**
     * Runs on every layout pass and resets the window radius to a third of the view width, for
     * example 360 px for a 1080 px view. This replaces whatever a running radius animation last
     * wrote, until that animation's next update.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {

        _radius = getWidth() / 3f;
        invalidate();
        Log.d(TAG, "_radius: " + _radius);
    }

    /**
     * Like every animate method here, it cancels the previous animator first, so only one animator
     * writes its field at a time. The float range is built from two dp values cast to int.
     */
    private void animateBlueAlpha() {

        if (_blueAlphaAnimator != null)
            _blueAlphaAnimator.cancel();

        _blueAlphaAnimator = ValueAnimator.ofFloat((int) getPixelFromDP(150), (int) getPixelFromDP(150));
        _blueAlphaAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        _blueAlphaAnimator.setDuration(1000);
        _blueAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float anim = (float) animation.getAnimatedValue();
                _blueAlpha = anim;
                _that.invalidate();
            }
        });
        _blueAlphaAnimator.start();
    }

    /**
     * Plays 50dp, then 0, then 50dp over one second. The bounce interpolator is applied to the
     * overall fraction, so the rebound happens near the final keyframe.
     */
    private void animateRHeight() {

        if (_rHeightAnimator != null)
            _rHeightAnimator.cancel();

        _rHeightAnimator = ValueAnimator.ofFloat(getPixelFromDP(50), getPixelFromDP(0), getPixelFromDP(50));
        _rHeightAnimator.setInterpolator(new BounceInterpolator());
        _rHeightAnimator.setDuration(1000);
        _rHeightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float anim = (float) animation.getAnimatedValue();
                _rHeight = anim;
                _that.invalidate();
            }
        });
        _rHeightAnimator.start();
    }

    /**
     * Shrinks the window from a third to a sixth of the width and back within one second; for a
     * 1080 px view that is 360, 180, 360. The width is read when the animation starts, so starting
     * it before layout yields zero throughout.
     */
    private void animateRadius() {

        if (_radiusAnimator != null)
            _radiusAnimator.cancel();

        _radiusAnimator = ValueAnimator.ofFloat(getWidth() / 3f, getWidth() / 6f, getWidth() / 3f);
        _radiusAnimator.setInterpolator(new BounceInterpolator());
        _radiusAnimator.setDuration(1000);
        _radiusAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float anim = (float) animation.getAnimatedValue();
                _radius = anim;
                _that.invalidate();
            }
        });
        _radiusAnimator.start();
    }

    /**
     * Fades the mesh from alpha 120 to 0 over two seconds. setFaces restarts the fade on every
     * call, so the mesh stays visible only while new landmark frames keep arriving.
     */
    private void animateFaceAlpha() {

        if (_alphaAnimator != null)
            _alphaAnimator.cancel();

        _alphaAnimator = ValueAnimator.ofFloat(120f, 0f);
        _alphaAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        _alphaAnimator.setDuration(2000);
        _alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float anim = (float) animation.getAnimatedValue();
                faceAlpha = anim;
                _that.invalidate();
            }
        });
        _alphaAnimator.start();
    }

    /**
     * Slides the prompts in horizontally. The offsets fall from 20 converted units to 0 converted
     * units, and the end value is 0.5 px because getPixelfromTextSizeDP adds 0.5. At density 2 the
     * start is 40.5 px, which gives offsets of 40.5, 52.65 and 64.8 px.
     */
    private void animateText() {

        if (_textAnimator != null)
            _textAnimator.cancel();

        _textAnimator = ValueAnimator.ofFloat(getPixelfromTextSizeDP(20), getPixelfromTextSizeDP(0));
        _textAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        _textAnimator.setDuration(1000);
        _textAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float anim = (float) animation.getAnimatedValue();
                variableTextSize1 = anim;
                variableTextSize2 = anim + (anim * 0.3f);
                variableTextSize3 = anim + (anim * 0.6f);
                _that.invalidate();
            }
        });
        _textAnimator.start();
    }

    private void animateLoading() {

        if (_loadingAnimator != null)
            _loadingAnimator.cancel();

        // Repeats from 1 to 360 every 1.5 seconds with a linear interpolator, so the arc turns at
        // a steady 240 degrees per second until cancelled.
        _loadingAnimator = ValueAnimator.ofInt(1, 360);
        _loadingAnimator.setInterpolator(new LinearInterpolator());
        _loadingAnimator.setDuration(1500);
        _loadingAnimator.setRepeatCount(ValueAnimator.INFINITE);
        _loadingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                _loadingAngle = (int) animation.getAnimatedValue();
                _that.invalidate();
            }
        });
        _loadingAnimator.start();
    }

    /**
     * mTextPaint starts green and filled with 20 px text. onDraw and the helpers override most of
     * these settings on every pass.
     */
    private void initialize() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.GREEN);
        mPaint.setAlpha(100);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setDither(true);
        mTextPaint.setTextSize(20);
        mTextPaint.setColor(Color.GREEN);
        mTextPaint.setStyle(Paint.Style.FILL);
    }

    public void setDebug(boolean value) {

        _debug = value;

    }

    /**
     * Stores a face box and the preview size, then requests a redraw.
     */
    public void setFace(int x1, int y1, int x2, int y2,
                        int width, int height, boolean backCamera) {

        _x1 = x1;
        _y1 = y1;
        _x2 = x2;
        _y2 = y2;

        _width = width;
        _height = height;
        _backCamera = backCamera;

        invalidate();
    }

    /**
     * Stores the camera face array and the preview size, then redraws.
     */
    public void setFaces(Camera.Face[] faces,
                         int width, int height, boolean backCamera) {

        mFaces = faces;

        _width = width;
        _height = height;
        _backCamera = backCamera;

        invalidate();
    }

    /**
     * Stores the rectangle list, landmark arrays, image sizes, timings, flags and rotation angles,
     * then restarts the mesh fade and redraws. onDraw draws the mesh only when this list is
     * non-empty and the matching box has not cleared it.
     */
    public void setFaces(ArrayList<RectF> faces,
                         int width, int height, boolean backCamera,
                         int[] xs, int[] ys,
                         int wholeImageWidth, int wholeImageHeight,
                         int croppedImageWidth, int croppedImageHeight,
                         int processedImageWidth, int processedImageHeight,
                         double processingTimeFace, double processingTimeIso, double processingTime, double processingTimeReference,
                         boolean faceFound, boolean isoFound, boolean enoughFound,
                         double rotationPitch, double rotationRoll, double rotationYaw) {

        mRectFaces = faces;

        _width = width;
        _height = height;
        _backCamera = backCamera;

        _xs = xs;
        _ys = ys;

        _wholeImageWidth = wholeImageWidth;
        _wholeImageHeight = wholeImageHeight;
        _croppedImageWidth = croppedImageWidth;
        _croppedImageHeight = croppedImageHeight;

        _processedImageWidth = processedImageWidth;
        _processedImageHeight = processedImageHeight;

        _processingTimeFace = processingTimeFace;
        _processingTimeIso = processingTimeIso;
        _processingTime = processingTime;
        _processingTimeReference = processingTimeReference;

        _rotationPitch = rotationPitch;
        _rotationRoll = rotationRoll;
        _rotationYaw = rotationYaw;

        _faceFound = faceFound;
        _isoFound = isoFound;
        _enoughFound = enoughFound;

        animateFaceAlpha();

        invalidate();
    }

    /**
     * The mouth boxes stored here are drawn only while the smile prompt is showing.
     */
    public void setSmilingResult(boolean smileSuccess,
                                 int[] x1MouthFrame,
                                 int[] y1MouthFrame,
                                 int[] x2MouthFrame,
                                 int[] y2MouthFrame,
                                 double[] lFrame) {

        _smileSuccess = smileSuccess;
        _x1MouthFrame = x1MouthFrame;
        _y1MouthFrame = y1MouthFrame;
        _x2MouthFrame = x2MouthFrame;
        _y2MouthFrame = y2MouthFrame;
        _lFrame = lFrame;

        invalidate();
    }

    /**
     * Four non-zero coordinates make onDraw outline the box and set the rectangle list to null.
     * The landmark mesh then stays off until setFaces supplies a new list. A zero in any
     * coordinate disables the box.
     */
    public void setMatchingResult(boolean matchingResult,
                                  double processingTimeFaceMatch,
                                  int faceX1,
                                  int faceY1,
                                  int faceX2,
                                  int faceY2) {

        _matchingResult = matchingResult;
        _processingTimeFaceMatch = processingTimeFaceMatch;
        _faceX1 = faceX1;
        _faceY1 = faceY1;
        _faceX2 = faceX2;
        _faceY2 = faceY2;

        invalidate();
    }

    /**
     * Updates the blink fields on every call. It switches the overlay to the blink prompt only on
     * the first change of closeEyes from false to true.
     */
    public void setBlinkSuccess(boolean blinkSuccess,
                                boolean closeEyes,
                                double processingTimeBlink,
                                boolean blinkResult,
                                int remainingBlinks,
                                int[] x1EyesFrame,
                                int[] y1EyesFrame,
                                int[] x2EyesFrame,
                                int[] y2EyesFrame) {

        _blinkSuccess = blinkSuccess;
        _processingTimeBlink = processingTimeBlink;
        _blinkResult = blinkResult;
        _remainingBlinks = remainingBlinks;

        _x1EyesFrame = x1EyesFrame;
        _y1EyesFrame = y1EyesFrame;
        _x2EyesFrame = x2EyesFrame;
        _y2EyesFrame = y2EyesFrame;

        // showBlink clears every other prompt and restarts the slide and height animations.
        // Running it only once keeps later frames from restarting those animations.
        if ((_closeEyes == false) && (closeEyes == true)) {
            _closeEyes = closeEyes;
            showBlink();
        }

        invalidate();
    }

    public void setSmileSuccess(boolean smileSuccess,
                                double processingTimeSmile) {

        _smileSuccess = smileSuccess;
        _processingTimeSmile = processingTimeSmile;

        invalidate();
    }

    /**
     * Orientation setters store degrees and redraw at once, since they change the canvas rotation.
     */
    public void setOrientation(int orientation) {

        mOrientation = orientation;
        invalidate();
    }

    public void setDisplayOrientation(int orientation) {

        mDisplayOrientation = orientation;
        invalidate();
    }

    /**
     * hideEverything cancels the spinner animator, so the animator is recreated afterwards.
     * Calling them in the other order would leave the spinner stopped.
     */
    public void showLoading() {

        hideEverything();
        Log.d(TAG, "start loading...");
        animateLoading();
        showLoadingSpinner = true;
    }
    /**
     * Hides every element, including the spinner. There is no invalidate, so the result shows on
     * the next draw.
     */
    public void showIdle() {

        hideEverything();
        showLoadingSpinner = false;
    }
    /**
     * Clears every prompt flag. showTextThankYou is not set here.
     */
    public void showThankYou() {

        hideEverything();
    }
    /**
     * Restores the background alpha to 210 and starts the window bounce and the text slide. Those
     * animators' updates redraw the view.
     */
    public void showPositionFace() {

        hideEverything();
        showTextPositionFace = true;
        backgroundAlpha = 210;
        animateRadius();
        animateBlueAlpha();
        animateText();
    }
    /**
     * Shows the smile prompt, which also enables the mouth boxes in onDraw, and restarts the
     * height and text animations.
     */
    public void showSmile() {

        hideEverything();
        showTextSmile = true;
        animateRHeight();
        animateText();
    }
    public void showBlink() {

        hideEverything();
        showTextBlink = true;
        animateRHeight();
        animateText();
    }
    /**
     * A red disc inside the window marks the failure. The landmark arrays are kept here, unlike in
     * the match and light prompts.
     */
    public void showFail() {

        hideEverything();
        showInnerRedCircle = true;
        showTextFail = true;
    }
    /**
     * Nulling the landmark arrays removes the mesh on the next draw, even if a rectangle list is
     * still set.
     */
    public void showMatchFail() {

        hideEverything();
        showInnerRedCircle = true;
        showTextMatchFail = true;
        _xs = null;
        _ys = null;
    }
    public void showMatchEpicFail() {

        hideEverything();
        showInnerRedCircle = true;
        showTextMatchEpicFail = true;
        _xs = null;
        _ys = null;
    }
    public void showLight() {

        hideEverything();
        showInnerRedCircle = true;
        showTextLight = true;
        _xs = null;
        _ys = null;
    }
    /**
     * Clears every prompt and circle flag and stops the spinner animator. Timers, background
     * alpha, colors and face data are left as they are; callers set their own flag afterwards.
     */
    public void hideEverything() {

        showInnerCircle = false;
        showLoadingSpinner = false;
        if (_loadingAnimator != null)
            _loadingAnimator.cancel();

        showTextSelfie = false;
        showTextPositionFace = false;
        showTextSmile = false;
        showTextBlink = false;
        showTextThankYou = false;
        showTextFail = false;
        showTextMatchFail = false;
        showTextMatchEpicFail = false;

        showInnerRedCircle = false;
        showTextLight = false;
    }

    /**
     * Draws in layers. The matching box, the first-face circle and the landmark mesh are drawn in
     * unrotated view coordinates. The rotated layer follows: background mask, window ring,
     * circles, spinner, prompts, timer rings and feature boxes. Later layers paint over earlier
     * ones.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mTextPaint.setColor(Color.GREEN);
        mTextPaint.setStrokeWidth(10);

        // cx and cy centre the window. tx and ty anchor the prompts at the horizontal centre, a
        // fifth of the way down the view.
        float cx = (float)getWidth() / 2;
        float cy = (float)getHeight() / 2;
        float tx = (float)getWidth() / 2;
        float ty = (float)getHeight() / 5;

        mTextPaint.setStrokeWidth(3);
            // Requires all four coordinates to be non-zero. Setting mRectFaces to null afterwards
            // skips the mesh block below in this pass and in later passes, until setFaces supplies
            // a list.
            if (_faceX1 != 0 && _faceY1 != 0 && _faceX2 != 0 && _faceY2 != 0) {

                if (_blinkResult)
                    mTextPaint.setColor(_faceTrackColor);
                else
                    mTextPaint.setColor(_faceTrackColor);

                canvas.drawLine(_faceX1, _faceY1, _faceX1, _faceY2, mTextPaint);
                canvas.drawLine(_faceX2, _faceY1, _faceX2, _faceY2, mTextPaint);
                canvas.drawLine(_faceX1, _faceY1, _faceX2, _faceY1, mTextPaint);
                canvas.drawLine(_faceX1, _faceY2, _faceX2, _faceY2, mTextPaint);

                mRectFaces = null;
            }
            if (mRectFaces != null && mRectFaces.size() > 0) {

                mTextPaint.setColor(_faceTrackColor);
                mTextPaint.setStrokeWidth(5);

                // first screen face detection
                float face2ovalCenterX = 1f, face2ovalCenterY = 1f, face2ovalRadiusY = 1f;
                // Each rectangle's centre and half height are computed, but only the first
                // rectangle gets a circle. For example, top 100 and bottom 300 give a centre at
                // 200 and a radius of 100 × 1.2 = 120.
                for (int i = 0; i < mRectFaces.size(); i++) {
                    RectF r = mRectFaces.get(i);

                    face2ovalCenterX = r.left + (r.right - r.left) / 2f;
                    face2ovalCenterY = r.top + (r.bottom - r.top) / 2f;
                    face2ovalRadiusY = (r.bottom - r.top) / 2f;

                    if (i == 0) {

                        mTextPaint.setColor(Color.GREEN);

                        canvas.drawCircle(
                            face2ovalCenterX,
                            face2ovalCenterY,
                            (float) (face2ovalRadiusY * 1.2),
                            mTextPaint);
                    }
                }

                // setColor also resets alpha from the color, so after these two calls the alpha is
                // 255 until the mesh applies faceAlpha.
                mTextPaint.setAlpha(120);
                mTextPaint.setColor(Color.GREEN);
                // The color depends on isoFound. The stroke is then fixed at 7 for the closed
                // outlines and at 3 for the mesh lines.
                if ((_xs != null) && (_ys != null) && (_xs.length > 0)) {
                    if (_isoFound) {
                        mTextPaint.setColor(_faceColor2);
                        mTextPaint.setStrokeWidth(5);
                    }
                    else {
                        mTextPaint.setStrokeWidth(3);
                        mTextPaint.setColor(_faceColor1);
                    }
                    mTextPaint.setStrokeWidth(7);
                    mTextPaint.setAlpha((int)faceAlpha);
                    // Closed outlines: 0 to 16, then 26 back down to 17 and on to 0, form one
                    // loop. 48 to 59 and 60 to 67 are two further loops, and 36 to 41 and 42 to 47
                    // are two six-point loops.
                    canvas.drawLine(_xs[0], _ys[0], _xs[1], _ys[1], mTextPaint);
                    canvas.drawLine(_xs[1], _ys[1], _xs[2], _ys[2], mTextPaint);
                    canvas.drawLine(_xs[2], _ys[2], _xs[3], _ys[3], mTextPaint);
                    canvas.drawLine(_xs[3], _ys[3], _xs[4], _ys[4], mTextPaint);
                    canvas.drawLine(_xs[4], _ys[4], _xs[5], _ys[5], mTextPaint);
                    canvas.drawLine(_xs[5], _ys[5], _xs[6], _ys[6], mTextPaint);
                    canvas.drawLine(_xs[6], _ys[6], _xs[7], _ys[7], mTextPaint);
                    canvas.drawLine(_xs[7], _ys[7], _xs[8], _ys[8], mTextPaint);
                    canvas.drawLine(_xs[8], _ys[8], _xs[9], _ys[9], mTextPaint);
                    canvas.drawLine(_xs[9], _ys[9], _xs[10], _ys[10], mTextPaint);
                    canvas.drawLine(_xs[10], _ys[10], _xs[11], _ys[11], mTextPaint);
                    canvas.drawLine(_xs[11], _ys[11], _xs[12], _ys[12], mTextPaint);
                    canvas.drawLine(_xs[12], _ys[12], _xs[13], _ys[13], mTextPaint);
                    canvas.drawLine(_xs[13], _ys[13], _xs[14], _ys[14], mTextPaint);
                    canvas.drawLine(_xs[14], _ys[14], _xs[15], _ys[15], mTextPaint);
                    canvas.drawLine(_xs[15], _ys[15], _xs[16], _ys[16], mTextPaint);
                    canvas.drawLine(_xs[16], _ys[16], _xs[26], _ys[26], mTextPaint);
                    canvas.drawLine(_xs[26], _ys[26], _xs[25], _ys[25], mTextPaint);
                    canvas.drawLine(_xs[25], _ys[25], _xs[24], _ys[24], mTextPaint);
                    canvas.drawLine(_xs[24], _ys[24], _xs[23], _ys[23], mTextPaint);
                    canvas.drawLine(_xs[23], _ys[23], _xs[22], _ys[22], mTextPaint);
                    canvas.drawLine(_xs[22], _ys[22], _xs[21], _ys[21], mTextPaint);
                    canvas.drawLine(_xs[21], _ys[21], _xs[20], _ys[20], mTextPaint);
                    canvas.drawLine(_xs[20], _ys[20], _xs[19], _ys[19], mTextPaint);
                    canvas.drawLine(_xs[19], _ys[19], _xs[18], _ys[18], mTextPaint);
                    canvas.drawLine(_xs[18], _ys[18], _xs[17], _ys[17], mTextPaint);
                    canvas.drawLine(_xs[17], _ys[17], _xs[0], _ys[0], mTextPaint);
                    canvas.drawLine(_xs[48], _ys[48], _xs[49], _ys[49], mTextPaint);
                    canvas.drawLine(_xs[49], _ys[49], _xs[50], _ys[50], mTextPaint);
                    canvas.drawLine(_xs[50], _ys[50], _xs[51], _ys[51], mTextPaint);
                    canvas.drawLine(_xs[51], _ys[51], _xs[52], _ys[52], mTextPaint);
                    canvas.drawLine(_xs[52], _ys[52], _xs[53], _ys[53], mTextPaint);
                    canvas.drawLine(_xs[53], _ys[53], _xs[54], _ys[54], mTextPaint);
                    canvas.drawLine(_xs[54], _ys[54], _xs[55], _ys[55], mTextPaint);
                    canvas.drawLine(_xs[55], _ys[55], _xs[56], _ys[56], mTextPaint);
                    canvas.drawLine(_xs[56], _ys[56], _xs[57], _ys[57], mTextPaint);
                    canvas.drawLine(_xs[57], _ys[57], _xs[58], _ys[58], mTextPaint);
                    canvas.drawLine(_xs[58], _ys[58], _xs[59], _ys[59], mTextPaint);
                    canvas.drawLine(_xs[59], _ys[59], _xs[48], _ys[48], mTextPaint);
                    canvas.drawLine(_xs[60], _ys[60], _xs[61], _ys[61], mTextPaint);
                    canvas.drawLine(_xs[61], _ys[61], _xs[62], _ys[62], mTextPaint);
                    canvas.drawLine(_xs[62], _ys[62], _xs[63], _ys[63], mTextPaint);
                    canvas.drawLine(_xs[63], _ys[63], _xs[64], _ys[64], mTextPaint);
                    canvas.drawLine(_xs[64], _ys[64], _xs[65], _ys[65], mTextPaint);
                    canvas.drawLine(_xs[65], _ys[65], _xs[66], _ys[66], mTextPaint);
                    canvas.drawLine(_xs[66], _ys[66], _xs[67], _ys[67], mTextPaint);
                    canvas.drawLine(_xs[67], _ys[67], _xs[60], _ys[60], mTextPaint);
                    canvas.drawLine(_xs[36], _ys[36], _xs[37], _ys[37], mTextPaint);
                    canvas.drawLine(_xs[37], _ys[37], _xs[38], _ys[38], mTextPaint);
                    canvas.drawLine(_xs[38], _ys[38], _xs[39], _ys[39], mTextPaint);
                    canvas.drawLine(_xs[39], _ys[39], _xs[40], _ys[40], mTextPaint);
                    canvas.drawLine(_xs[40], _ys[40], _xs[41], _ys[41], mTextPaint);
                    canvas.drawLine(_xs[41], _ys[41], _xs[36], _ys[36], mTextPaint);
                    canvas.drawLine(_xs[42], _ys[42], _xs[43], _ys[43], mTextPaint);
                    canvas.drawLine(_xs[43], _ys[43], _xs[44], _ys[44], mTextPaint);
                    canvas.drawLine(_xs[44], _ys[44], _xs[45], _ys[45], mTextPaint);
                    canvas.drawLine(_xs[45], _ys[45], _xs[46], _ys[46], mTextPaint);
                    canvas.drawLine(_xs[46], _ys[46], _xs[47], _ys[47], mTextPaint);
                    canvas.drawLine(_xs[47], _ys[47], _xs[42], _ys[42], mTextPaint);
                    // mesh
                    mTextPaint.setStrokeWidth(3);
                    // One chain runs from 8 through 57, 66, 62, 51, 33 and 30 up to 27. The groups
                    // that follow fan lines out from points on the inner loops to points on the
                    // outer loop.
                    canvas.drawLine(_xs[8], _ys[8], _xs[57], _ys[57], mTextPaint);
                    canvas.drawLine(_xs[57], _ys[57], _xs[66], _ys[66], mTextPaint);
                    canvas.drawLine(_xs[66], _ys[66], _xs[62], _ys[62], mTextPaint);
                    canvas.drawLine(_xs[62], _ys[62], _xs[51], _ys[51], mTextPaint);
                    canvas.drawLine(_xs[51], _ys[51], _xs[33], _ys[33], mTextPaint);
                    canvas.drawLine(_xs[33], _ys[33], _xs[30], _ys[30], mTextPaint);
                    canvas.drawLine(_xs[30], _ys[30], _xs[29], _ys[29], mTextPaint);
                    canvas.drawLine(_xs[29], _ys[29], _xs[28], _ys[28], mTextPaint);
                    canvas.drawLine(_xs[28], _ys[28], _xs[27], _ys[27], mTextPaint);
                    // nose
                    canvas.drawLine(_xs[31], _ys[31], _xs[32], _ys[32], mTextPaint);
                    canvas.drawLine(_xs[32], _ys[32], _xs[33], _ys[33], mTextPaint);
                    canvas.drawLine(_xs[33], _ys[33], _xs[34], _ys[34], mTextPaint);
                    canvas.drawLine(_xs[34], _ys[34], _xs[35], _ys[35], mTextPaint);
                    // right eye
                    canvas.drawLine(_xs[36], _ys[36], _xs[0], _ys[0], mTextPaint);
                    canvas.drawLine(_xs[36], _ys[36], _xs[1], _ys[1], mTextPaint);
                    canvas.drawLine(_xs[36], _ys[36], _xs[17], _ys[17], mTextPaint);
                    canvas.drawLine(_xs[36], _ys[36], _xs[18], _ys[18], mTextPaint);
                    // left eye
                    canvas.drawLine(_xs[45], _ys[45], _xs[25], _ys[25], mTextPaint);
                    canvas.drawLine(_xs[45], _ys[45], _xs[26], _ys[26], mTextPaint);
                    canvas.drawLine(_xs[45], _ys[45], _xs[16], _ys[16], mTextPaint);
                    canvas.drawLine(_xs[45], _ys[45], _xs[15], _ys[15], mTextPaint);

                    // infill eye
                    canvas.drawLine(_xs[37], _ys[37], _xs[18], _ys[18], mTextPaint);
                    canvas.drawLine(_xs[37], _ys[37], _xs[19], _ys[19], mTextPaint);
                    canvas.drawLine(_xs[44], _ys[44], _xs[24], _ys[24], mTextPaint);
                    canvas.drawLine(_xs[44], _ys[44], _xs[25], _ys[25], mTextPaint);
                    canvas.drawLine(_xs[38], _ys[38], _xs[19], _ys[19], mTextPaint);
                    canvas.drawLine(_xs[38], _ys[38], _xs[20], _ys[20], mTextPaint);
                    canvas.drawLine(_xs[43], _ys[43], _xs[23], _ys[23], mTextPaint);
                    canvas.drawLine(_xs[43], _ys[43], _xs[24], _ys[24], mTextPaint);
                    canvas.drawLine(_xs[39], _ys[39], _xs[20], _ys[20], mTextPaint);
                    canvas.drawLine(_xs[39], _ys[39], _xs[21], _ys[21], mTextPaint);
                    canvas.drawLine(_xs[42], _ys[42], _xs[22], _ys[22], mTextPaint);
                    canvas.drawLine(_xs[42], _ys[42], _xs[23], _ys[23], mTextPaint);
                    canvas.drawLine(_xs[39], _ys[39], _xs[27], _ys[27], mTextPaint);
                    canvas.drawLine(_xs[39], _ys[39], _xs[28], _ys[28], mTextPaint);
                    canvas.drawLine(_xs[39], _ys[39], _xs[29], _ys[29], mTextPaint);
                    canvas.drawLine(_xs[42], _ys[42], _xs[27], _ys[27], mTextPaint);
                    canvas.drawLine(_xs[42], _ys[42], _xs[28], _ys[28], mTextPaint);
                    canvas.drawLine(_xs[42], _ys[42], _xs[29], _ys[29], mTextPaint);
                    canvas.drawLine(_xs[40], _ys[40], _xs[30], _ys[30], mTextPaint);
                    canvas.drawLine(_xs[40], _ys[40], _xs[31], _ys[31], mTextPaint);
                    canvas.drawLine(_xs[47], _ys[47], _xs[30], _ys[30], mTextPaint);
                    canvas.drawLine(_xs[47], _ys[47], _xs[35], _ys[35], mTextPaint);
                    canvas.drawLine(_xs[41], _ys[41], _xs[1], _ys[1], mTextPaint);
                    canvas.drawLine(_xs[41], _ys[41], _xs[2], _ys[2], mTextPaint);
                    canvas.drawLine(_xs[41], _ys[41], _xs[31], _ys[31], mTextPaint);
                    canvas.drawLine(_xs[46], _ys[46], _xs[14], _ys[14], mTextPaint);
                    canvas.drawLine(_xs[46], _ys[46], _xs[15], _ys[15], mTextPaint);
                    canvas.drawLine(_xs[46], _ys[46], _xs[35], _ys[35], mTextPaint);

                    canvas.drawLine(_xs[30], _ys[30], _xs[31], _ys[31], mTextPaint);
                    canvas.drawLine(_xs[30], _ys[30], _xs[32], _ys[32], mTextPaint);
                    canvas.drawLine(_xs[30], _ys[30], _xs[34], _ys[34], mTextPaint);
                    canvas.drawLine(_xs[30], _ys[30], _xs[35], _ys[35], mTextPaint);

                    canvas.drawLine(_xs[31], _ys[31], _xs[48], _ys[48], mTextPaint);
                    canvas.drawLine(_xs[31], _ys[31], _xs[49], _ys[49], mTextPaint);
                    canvas.drawLine(_xs[31], _ys[31], _xs[50], _ys[50], mTextPaint);
                    canvas.drawLine(_xs[31], _ys[31], _xs[2], _ys[2], mTextPaint);
                    canvas.drawLine(_xs[31], _ys[31], _xs[3], _ys[3], mTextPaint);

                    canvas.drawLine(_xs[35], _ys[35], _xs[52], _ys[52], mTextPaint);
                    canvas.drawLine(_xs[35], _ys[35], _xs[53], _ys[53], mTextPaint);
                    canvas.drawLine(_xs[35], _ys[35], _xs[54], _ys[54], mTextPaint);
                    canvas.drawLine(_xs[35], _ys[35], _xs[13], _ys[13], mTextPaint);
                    canvas.drawLine(_xs[35], _ys[35], _xs[14], _ys[14], mTextPaint);

                    canvas.drawLine(_xs[32], _ys[32], _xs[50], _ys[50], mTextPaint);
                    canvas.drawLine(_xs[32], _ys[32], _xs[51], _ys[51], mTextPaint);

                    canvas.drawLine(_xs[34], _ys[34], _xs[51], _ys[51], mTextPaint);
                    canvas.drawLine(_xs[34], _ys[34], _xs[52], _ys[52], mTextPaint);

                    canvas.drawLine(_xs[48], _ys[48], _xs[3], _ys[3], mTextPaint);
                    canvas.drawLine(_xs[48], _ys[48], _xs[4], _ys[4], mTextPaint);
                    canvas.drawLine(_xs[48], _ys[48], _xs[5], _ys[5], mTextPaint);
                    canvas.drawLine(_xs[48], _ys[48], _xs[6], _ys[6], mTextPaint);

                    canvas.drawLine(_xs[54], _ys[54], _xs[10], _ys[10], mTextPaint);
                    canvas.drawLine(_xs[54], _ys[54], _xs[11], _ys[11], mTextPaint);
                    canvas.drawLine(_xs[54], _ys[54], _xs[12], _ys[12], mTextPaint);
                    canvas.drawLine(_xs[54], _ys[54], _xs[13], _ys[13], mTextPaint);

                    canvas.drawLine(_xs[59], _ys[59], _xs[6], _ys[6], mTextPaint);
                    canvas.drawLine(_xs[59], _ys[59], _xs[7], _ys[7], mTextPaint);
                    canvas.drawLine(_xs[55], _ys[55], _xs[9], _ys[9], mTextPaint);
                    canvas.drawLine(_xs[55], _ys[55], _xs[10], _ys[10], mTextPaint);
                    canvas.drawLine(_xs[58], _ys[58], _xs[7], _ys[7], mTextPaint);
                    canvas.drawLine(_xs[58], _ys[58], _xs[8], _ys[8], mTextPaint);
                    canvas.drawLine(_xs[56], _ys[56], _xs[9], _ys[9], mTextPaint);
                    canvas.drawLine(_xs[56], _ys[56], _xs[8], _ys[8], mTextPaint);
                }
                // Restores a medium stroke width and keeps the view itself fully opaque.
                mTextPaint.setStrokeWidth(5);
                this.setAlpha(255);
            }
        // The matrix is prepared from the display orientation and rotated by mOrientation. The
        // canvas is rotated by the negative orientation about its origin, and every later layer is
        // drawn in that rotated space.
        Matrix matrix = new Matrix();
        Util.prepareMatrix(matrix, false, mDisplayOrientation, getWidth(), getHeight());
        canvas.save();
        matrix.postRotate(mOrientation);
        canvas.rotate(-mOrientation);

        // The spinner radius equals the window's resting radius, a third of the width.
        float loadR = (float)getWidth() / 3;

        //Background
        mTextPaint.setColor(Color.rgb(0, 34, 68));
        mTextPaint.setColor(_backgroundColor);
        mTextPaint.setAlpha(backgroundAlpha);

        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setStrokeWidth(getPixelFromDP(1));

        // The path is the full view rectangle plus the window circle. With the even-odd fill rule
        // the overlap stays unpainted, so the preview shows through a round hole of radius
        // _radius.
        Path maskPath = new Path();
        maskPath.moveTo(0,0);
        maskPath.lineTo(0,getHeight());
        maskPath.lineTo(getWidth(),getHeight());
        maskPath.lineTo(getWidth(),0);
        maskPath.lineTo(0,0);
        maskPath.addCircle(cx, cy, _radius, Path.Direction.CCW);
        maskPath.setFillType(Path.FillType.EVEN_ODD);
        canvas.drawPath(maskPath, mTextPaint);

        //Background inner circle
        mTextPaint.setStrokeWidth(getPixelFromDP(10));
        drawInnerUnfilledCircle(cx, cy, _radius, 255, canvas);

        // Define text paint
        mTextPaint.setStyle(Paint.Style.STROKE);

        // Inner red circle
        if (showInnerRedCircle)
            drawInnerRedCircle(cx, cy, _radius - getPixelFromDP(40), 150, canvas);

        // Inner circle
        if (showInnerCircle)
            drawInnerCircle(cx, cy, _radius - mTextPaint.getStrokeWidth() / 2, 150, canvas);

        // An 80 degree arc starting at the animated angle, drawn at full alpha in the primary
        // color.
        if (showLoadingSpinner) {
            mTextPaint.setColor(_primaryColor);
            mTextPaint.setStrokeWidth(getPixelFromDP(5));
            mTextPaint.setStyle(Paint.Style.STROKE);
            mTextPaint.setAlpha(255);

            canvas.drawArc(cx - loadR, cy - loadR, cx + loadR, cy + loadR, _loadingAngle, 80, false, mTextPaint);
        }

        // Selfie text (init screen)
        if (showTextSelfie) {
            // Both lines are scaled so their width equals 100 converted units. The first sits 15dp
            // above the centre and the second 15dp below it.
            drawInnerTextWhite(cx, cy, getPixelfromTextSizeDP(100), getResources().getString(R.string.faceoverlay_init1), 255, canvas);
            drawInnerTextBelowWhite(cx, cy, getPixelfromTextSizeDP(100), getResources().getString(R.string.faceoverlay_init2), 255, canvas);
        }

        // Center Text # 1 (position text)
        if (showTextPositionFace) {
            // drawText centres each line on its x, so the offsets push the lines right of centre
            // and the text animator slides them back.
            drawText(tx + variableTextSize2, ty, getPixelfromTextSizeDP(35), getResources().getString(R.string.facecapture_centertext_1), _primaryColor, canvas);
            drawText(tx + variableTextSize3, ty + getPixelFromDP(40), getPixelfromTextSizeDP(35), getResources().getString(R.string.facecapture_centertext_1_2), _primaryColor, canvas);
        }

        if (showTextSmile) {
            drawText(tx + variableTextSize2, ty, getPixelfromTextSizeDP(35), getResources().getString(R.string.faceoverlay_smileScreen1), _primaryColor, canvas);
            drawText(tx + variableTextSize3, ty + getPixelFromDP(40), getPixelfromTextSizeDP(35), getResources().getString(R.string.faceoverlay_smileScreen2), _primaryColor, canvas);
        }

        // Center Text # 3 (blink text)
        if (showTextBlink) {
            // The blink prompt uses the first and second offsets; the position and smile prompts
            // use the second and third.
            drawText(tx + variableTextSize1, ty, getPixelfromTextSizeDP(35), getResources().getString(R.string.faceoverlay_blinkScreen1), _primaryColor, canvas);
            drawText(tx + variableTextSize2, ty + getPixelFromDP(40), getPixelfromTextSizeDP(35), getResources().getString(R.string.faceoverlay_blinkScreen2), _primaryColor, canvas);
        }

        mTextPaint.setStrokeWidth(getPixelFromDP(3));
        mTextPaint.setColor(Color.rgb(175, 175, 175));

        // Inner time indicator for ISO capture
        mTextPaint.setStyle(Paint.Style.STROKE);
        if (showIsoTimer) {
            mTextPaint.setStrokeWidth(getPixelFromDP(5));
            mTextPaint.setColor(_warnColor);

            // The stroke ends up in the background color at full alpha, 5dp wide.
            mTextPaint.setColor(_backgroundColor);
            mTextPaint.setAlpha(120);
            mTextPaint.setAlpha(255);

            Path ringPath = new Path();
            // The ring rectangle's radius is the window radius minus 30dp plus 2dp, so the ring
            // sits 28dp inside the window edge.
            RectF theRingRect = new RectF(
                cx - (_radius - getPixelFromDP(30)) - getPixelFromDP(2),
                cy - (_radius - getPixelFromDP(30)) - getPixelFromDP(2),
                cx + (_radius - getPixelFromDP(30)) + getPixelFromDP(2),
                cy + (_radius - getPixelFromDP(30)) + getPixelFromDP(2));
            // The sweep starts at the top, 270 degrees, and grows clockwise by 360 / full per
            // elapsed step, using integer division. With 8 full and 5 remaining, that is 45 × 3 =
            // 135 degrees. A full value of zero would throw.
            ringPath.arcTo(theRingRect, 270, (360 / _fullIsoTime) * (_fullIsoTime - _timeIsoCount), true);
            canvas.drawPath(ringPath, mTextPaint);
            mTextPaint.setAlpha(255);

        }
        mTextPaint.setStyle(Paint.Style.FILL);

        // Inner time indicator
        mTextPaint.setStyle(Paint.Style.STROKE);
        if (showTimer) {
            mTextPaint.setStrokeWidth(getPixelFromDP(20));
            mTextPaint.setColor(_warnColor);
            mTextPaint.setAlpha(120);

            Path ringPath = new Path();
            // This ring sits 10dp outside the window edge, with a 20dp stroke in the warn color at
            // alpha 120.
            RectF theRingRect = new RectF(
                    cx - _radius - getPixelFromDP(10),
                    cy - _radius - getPixelFromDP(10),
                    cx + _radius + getPixelFromDP(10),
                    cy + _radius + getPixelFromDP(10));
            // With 10 full and 4 remaining, the sweep is 36 × 6 = 216 degrees. forceMoveTo starts
            // the arc as a new contour.
            ringPath.arcTo(theRingRect, 270, (360 / _fullTime) * (_fullTime - _timeCount), true);
            canvas.drawPath(ringPath, mTextPaint);
            mTextPaint.setAlpha(255);
        }
        mTextPaint.setStyle(Paint.Style.FILL);

        mTextPaint.setColor(_faceFeatureColor);
        mTextPaint.setStrokeWidth(getPixelFromDP(3));
        mTextPaint.setStyle(Paint.Style.STROKE);

        // Mouth boxes appear only during the smile prompt. Each RectF takes the second x as left
        // and the first x as right, with one box per entry of the first x array.
        if (this._x1MouthFrame != null && this._y1MouthFrame != null && this._x2MouthFrame != null && this._y2MouthFrame != null && showTextSmile) {
            for (int i = 0; i < this._x1MouthFrame.length; i++) {
                mTextPaint.setStyle(Paint.Style.STROKE);
                mTextPaint.setStrokeWidth(getPixelFromDP(3));
                RectF r = new RectF(_x2MouthFrame[i], _y1MouthFrame[i],
                        _x1MouthFrame[i], _y2MouthFrame[i]);
                canvas.drawRect(r, mTextPaint);
                // Switches to fill style and sets the text size after each box. The next iteration
                // switches back to stroke before drawing.
                mTextPaint.setStyle(Paint.Style.FILL);
                mTextPaint.setStrokeWidth(getPixelFromDP(1));
                mTextPaint.setTextSize(getPixelfromTextSizeDP(20));
            }
        }

        mTextPaint.setStrokeWidth(getPixelFromDP(3));
        mTextPaint.setColor(_faceFeatureColor);
        // Eye boxes appear only during the blink prompt. The smile and blink prompts exclude each
        // other, so the stroke style set above still applies.
        if (this._x1EyesFrame != null && this._y1EyesFrame != null && this._x2EyesFrame != null && this._y2EyesFrame != null && showTextBlink) {
            for (int i = 0; i < this._x1EyesFrame.length; i++) {
                RectF r = new RectF(_x2EyesFrame[i], _y1EyesFrame[i],
                        _x1EyesFrame[i], _y2EyesFrame[i]);
                canvas.drawRect(r, mTextPaint);
            }
        }
    }

    /**
     * Centres the text horizontally on x with its baseline at y, using the given size and color. A
     * font set by setTextFont is reloaded from assets on each call and stays on the shared paint
     * for later steps. Load failures are printed, and the previous typeface is kept.
     */
    private void drawText(float x, float y, float textSize, String text, int color, Canvas canvas) {

        mTextPaint.setColor(color);

        try {
            if (_textFont != "") {
                Typeface typeFace = Typeface.createFromAsset(getResources().getAssets(), _textFont);
                if(typeFace != null){
                    mTextPaint.setTypeface(typeFace);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mTextPaint.setTextSize(textSize);
        mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTextPaint.setStrokeWidth(getPixelFromDP(0.5f));
        Rect bounds = new Rect();
        mTextPaint.getTextBounds(text, 0, text.length(), bounds);
        canvas.drawText(text, x - bounds.width() / 2, y, mTextPaint);
    }

    /**
     * Centres the text on (x, y) in both directions, using its measured bounds, at the paint's
     * current text size and typeface.
     */
    private void drawText(float x, float y, String text, int color, Canvas canvas) {

        mTextPaint.setColor(color);
        mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTextPaint.setStrokeWidth(getPixelFromDP(0.5f));
        Rect bounds = new Rect();
        mTextPaint.getTextBounds(text, 0, text.length(), bounds);
        canvas.drawText(text, x - bounds.width() / 2, y + bounds.height() / 2, mTextPaint);
    }

    /**
     * Scales the text to width px and places it 15dp above cy. The given alpha is applied after
     * the color.
     */
    private void drawInnerTextWhite(float cx, float cy, float px, String text, int alpha, Canvas canvas) {

        mTextPaint.setColor(_fontColor2);

        try {
            if (_textFont != "") {
                Typeface typeFace = Typeface.createFromAsset(getResources().getAssets(), _textFont);
                if(typeFace != null){
                    mTextPaint.setTypeface(typeFace);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTextPaint.setStrokeWidth(getPixelFromDP(0.5f));
        setTextSizeForWidth(mTextPaint, px, text);

        Rect bounds = new Rect();
        mTextPaint.getTextBounds(text, 0, text.length(), bounds);
        // Alpha must come after setColor, because setColor overwrites alpha with the color's own
        // value.
        mTextPaint.setAlpha(alpha);
        canvas.drawText(text, cx - bounds.width() / 2, cy + (bounds.height() / 2 - getPixelFromDP(15)), mTextPaint);

    }

    /**
     * Same as the white variant, but centred vertically on cy and without reloading the font.
     */
    private void drawInnerText(float cx, float cy, float px, String text, int alpha, Canvas canvas) {

        mTextPaint.setColor(_fontColor2);
        mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTextPaint.setStrokeWidth(getPixelFromDP(0.5f));
        setTextSizeForWidth(mTextPaint, px, text);


        Rect bounds = new Rect();
        mTextPaint.getTextBounds(text, 0, text.length(), bounds);
        mTextPaint.setAlpha(alpha);
        canvas.drawText(text, cx - bounds.width() / 2, cy + bounds.height() / 2, mTextPaint);

    }

    /**
     * Uses a fixed width of 100 converted units and a fixed color.
     */
    private void drawInnerText(float cx, float cy, String text, int alpha, Canvas canvas) {

        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setColor(Color.rgb(0, 1, 154));
        mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTextPaint.setStrokeWidth(getPixelFromDP(0.5f));
        setTextSizeForWidth(mTextPaint, getPixelfromTextSizeDP(100), text);


        Rect bounds = new Rect();
        mTextPaint.getTextBounds(text, 0, text.length(), bounds);
        mTextPaint.setAlpha(alpha);
        canvas.drawText(text, cx - bounds.width() / 2, cy + bounds.height() / 2, mTextPaint);

    }

    /**
     * Mirror of drawInnerTextWhite, placed 15dp below cy instead of above it.
     */
    private void drawInnerTextBelowWhite(float cx, float cy, float px, String text, int alpha, Canvas canvas) {

        mTextPaint.setColor(_fontColor2);

        try {
            if (_textFont != "") {
                Typeface typeFace = Typeface.createFromAsset(getResources().getAssets(), _textFont);
                if(typeFace != null){
                    mTextPaint.setTypeface(typeFace);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTextPaint.setStrokeWidth(getPixelFromDP(0.5f));
        setTextSizeForWidth(mTextPaint, px, text);


        Rect bounds = new Rect();
        mTextPaint.getTextBounds(text, 0, text.length(), bounds);
        mTextPaint.setAlpha(alpha);

        canvas.drawText(text, cx - bounds.width() / 2, cy + (bounds.height() / 2 + getPixelFromDP(15)), mTextPaint);

    }

    /**
     * Same placement as drawInnerTextBelowWhite, but with a fixed color and no font loading.
     */
    private void drawInnerTextBelow(float cx, float cy, float px, String text, int alpha, Canvas canvas) {

        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setColor(Color.rgb(0, 1, 154));
        mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTextPaint.setStrokeWidth(getPixelFromDP(0.5f));
        setTextSizeForWidth(mTextPaint, px, text);


        Rect bounds = new Rect();
        mTextPaint.getTextBounds(text, 0, text.length(), bounds);
        mTextPaint.setAlpha(alpha);

        canvas.drawText(text, cx - bounds.width() / 2, cy + (bounds.height() / 2 + getPixelFromDP(15)), mTextPaint);

    }

    /**
     * Places the text 15dp above cy, measured from its half height, in a fixed color.
     */
    private void drawInnerTextAbove(float cx, float cy, float px, String text, int alpha, Canvas canvas) {

        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setColor(Color.rgb(0, 1, 154));
        mTextPaint.setColor(Color.rgb(0, 1, 154));
        mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTextPaint.setStrokeWidth(getPixelFromDP(0.5f));
        setTextSizeForWidth(mTextPaint, px, text);


        Rect bounds = new Rect();
        mTextPaint.getTextBounds(text, 0, text.length(), bounds);
        mTextPaint.setAlpha(alpha);

        canvas.drawText(text, cx - bounds.width() / 2, cy - (bounds.height() / 2 + getPixelFromDP(15)), mTextPaint);

    }

    /**
     * Draws a ring in the background color at the stroke width the caller has already set.
     */
    private void drawInnerUnfilledCircle(float cx, float cy, float radius, int alpha, Canvas canvas) {

        mTextPaint.setColor(Color.rgb(0, 34, 68));
        mTextPaint.setColor(_backgroundColor);
        mTextPaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setAlpha(alpha);
        canvas.drawCircle(cx, cy, radius - getPixelFromDP(0), mTextPaint);
    }

    /**
     * Sets its own stroke width from the width argument and uses light grey.
     */
    private void drawInnerUnfilledCircle(float cx, float cy, float radius, float width,  int alpha, Canvas canvas) {

        mTextPaint.setColor(Color.LTGRAY);
        mTextPaint.setStrokeWidth(width);
        mTextPaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setAlpha(alpha);
        canvas.drawCircle(cx, cy, radius - getPixelFromDP(0), mTextPaint);
    }

    /**
     * Filled disc. With the FILL style the 1dp stroke width does not affect the shape.
     */
    private void drawInnerRedCircle(float cx, float cy, float radius, int alpha, Canvas canvas) {

        mTextPaint.setColor(Color.rgb(255, 0, 0));
        mTextPaint.setStrokeWidth(getPixelFromDP(1));
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setAlpha(alpha);
        canvas.drawCircle(cx, cy, radius - getPixelFromDP(0), mTextPaint);
    }
    /**
     * Filled disc in the primary color, drawn with the caller's alpha.
     */
    private void drawInnerCircle(float cx, float cy, float radius, int alpha, Canvas canvas) {

        mTextPaint.setColor(_primaryColor);
        mTextPaint.setStrokeWidth(getPixelFromDP(1));
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setAlpha(alpha);
        canvas.drawCircle(cx, cy, radius - getPixelFromDP(0), mTextPaint);
    }

    // Scalar method for unit system converting
    private float getPixelFromDP(float dp) {

        // Multiplies dp by the display density; for example, 10dp at density 2.625 is 26.25 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Int overload with the same result, so calls with integer literals need no cast.
     */
    private float getPixelFromDP(int dp) {

        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Multiplies by display density and adds 0.5; for example, 35 at density 3 gives 105.5 px.
     * Because it uses the display density, the result does not change with the system font scale.
     */
    private float getPixelfromTextSizeDP(int sp) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        return sp * scale + 0.5f;
    }

    /**
     * Measures the text at 48 px and scales linearly. If the text is 240 px wide at 48, a desired
     * width of 120 gives 48 × 120 / 240 = 24. The measured width is the divisor, so the text must
     * have a non-zero width.
     */
    private static void setTextSizeForWidth(Paint paint, float desiredWidth,
                                            String text) {

        // Pick a reasonably large value for the test.
        final float testTextSize = 48f;
        paint.setTextSize(testTextSize);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        // Calculate the desired size as a proportion of our testTextSize.
        float desiredTextSize = testTextSize * desiredWidth / bounds.width();

        // Set the paint for that size.
        paint.setTextSize(desiredTextSize);
    }
}
