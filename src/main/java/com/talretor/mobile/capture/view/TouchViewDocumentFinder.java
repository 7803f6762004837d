/*
 * Draws the dimmed overlay for a document capture screen. onDraw fills the whole view with the
 * background colour at alpha 210, leaving a hole inside the four frame corners (ul_X to lr_Y) that
 * callers set directly. It then strokes an inset rectangle, optionally outlines a lower area,
 * draws corner brackets and draws a progress bar along the frame's bottom edge. start() launches
 * ValueAnimators whose update listeners write fields such as _radius, _rHeight and _blueAlpha and
 * call invalidate through _that, so each repaint uses the current values; stop() ends any that are
 * still running. setDocumentAbstraction copies guide-line and point coordinates from a
 * GenuineIDDocumentUIAbstraction, and nothing is drawn beyond super.onDraw while the view is
 * disabled.
 */
package com.talretor.mobile.capture.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;

import com.talretor.genuineidmobilecore.view.TouchView;
import com.talretor.mobile.capture.configuration.CaptureSide;
import com.talretor.mobile.capture.configuration.DocumentType;
import com.talretor.mobile.capture.helper.GenuineIDDocumentUIAbstraction;

/**
 * Overlay that darkens everything outside the document frame, marks its corners
 * and shows the capture progress along the bottom edge.
 */
public class TouchViewDocumentFinder extends TouchView {
    private static final String TAG = "TouchView";
    /**
     * Set to this in the constructor; every animator update listener calls invalidate on it to
     * request a redraw.
     */
    TouchViewDocumentFinder _that = null;

    /**
     * When true, onDraw adds a faint rounded rectangle over the lower half of the frame.
     */
    private boolean _showMRZArea = false;

    public void setShowMRZArea(boolean showMRZArea) {
        _showMRZArea = showMRZArea;
    }

    private boolean _ovd = false;

    public void setOVD(boolean b) {
        _ovd = b;
    }

    private boolean _forward = true;

    public void setForward(boolean b) {
        _forward = b;
    }

    public boolean takePhoto = false;

    private boolean _photo = false;

    public void setPhoto(boolean b) {
        _photo = b;
    }


    public DocumentType _documentType = DocumentType.TD1;

    public CaptureSide _page = CaptureSide.FRONT;

    public boolean loading = false;

    public boolean drawLines = false;

    private int x = 0;

    private int y = 0;

    // top left point in the view
    public int ul_x = 0;
    public int ul_y = 0;

    // top right point in the view
    public int ur_x = 0;
    public int ur_y = 0;

    // bottom left point in the view
    public int ll_x = 0;
    public int ll_y = 0;

    // bottom right point in the view
    public int lr_x = 0;
    public int lr_y = 0;

    // translated top left point in the view
    public int ul2_x = 0;
    public int ul2_y = 0;

    // translated top right point in the view
    public int ur2_x = 0;
    public int ur2_y = 0;

    // translated bottom left point in the view
    public int ll2_x = 0;
    public int ll2_y = 0;

    // translated bottom right point in the view
    public int lr2_x = 0;
    public int lr2_y = 0;

    // frame point top left in view
    public int ul_X = 0;
    public int ul_Y = 0;

    // frame point top right in view
    public int ur_X = 0;
    public int ur_Y = 0;

    // frame point bottom left in view
    public int ll_X = 0;
    public int ll_Y = 0;

    // frame point bottom right in view
    public int lr_X = 0;
    public int lr_Y = 0;

    public boolean ul = false;
    public boolean ur = false;
    public boolean lr = false;
    public boolean ll = false;

    public int line1_x1 = 0;
    public int line1_x2 = 0;
    public int line1_y1 = 0;
    public int line1_y2 = 0;

    public int line2_x1 = 0;
    public int line2_x2 = 0;
    public int line2_y1 = 0;
    public int line2_y2 = 0;

    public int line3_x1 = 0;
    public int line3_x2 = 0;
    public int line3_y1 = 0;
    public int line3_y2 = 0;

    public int pul_x = 0;
    public int pul_y = 0;

    public int plr_x = 0;
    public int plr_y = 0;

    public int p_x = 0;
    public int p_y = 0;

    public int radius = 0;

    public int line4_x1 = 0;
    public int line4_x2 = 0;
    public int line4_y1 = 0;
    public int line4_y2 = 0;

    public int line5_x1 = 0;
    public int line5_x2 = 0;
    public int line5_y1 = 0;
    public int line5_y2 = 0;

    public int line6_x1 = 0;
    public int line6_x2 = 0;
    public int line6_y1 = 0;
    public int line6_y2 = 0;

    public int line7_x1 = 0;
    public int line7_x2 = 0;
    public int line7_y1 = 0;
    public int line7_y2 = 0;

    public int line8_x1 = 0;
    public int line8_x2 = 0;
    public int line8_y1 = 0;
    public int line8_y2 = 0;

    public double[] cornerPoints_x;
    public double[] cornerPoints_y;

    public double[] closePoints_x;
    public double[] closePoints_y;

    public double[] maxQuad;

    public double[] candline_x1;
    public double[] candline_y1;
    public double[] candline_x2;
    public double[] candline_y2;

    public double centroid_1[];

    /**
     * Number of progress steps: setProgress rejects values above it, and onDraw divides the bar
     * width by it.
     */
    private int _maxProgress = 12;
    private int _progress = 0;

    /**
     * Values above _maxProgress are ignored and the previous progress is kept, while values at or
     * below it, negatives included, are stored as given. It does not request a redraw itself, so
     * the bar changes on the next invalidate.
     */
    public void setProgress(int progress) {
        if (progress <= _maxProgress) {
            _progress = progress;
        }
    }

    public int getProgress() {
        return _progress;
    }

    public double sharpnessValue = 0;

    public boolean processing = false;

    private boolean disable = false;

    private Paint paint;

    Paint _textPaint = null;

    float spinning = 0;

    ValueAnimator _spinningAnimator = null;

    /**
     * Cancels any earlier spin so only one loop runs, then moves spinning from 0 to 360 at
     * constant speed once per second, repeating until stop() or another call replaces it.
     */
    public void animateSpinning() {
        if (_spinningAnimator != null) _spinningAnimator.cancel();
        _spinningAnimator = ValueAnimator.ofFloat(0, 360);
        _spinningAnimator.setInterpolator(new LinearInterpolator());
        _spinningAnimator.setDuration(1000);
        _spinningAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float spin = (float) animation.getAnimatedValue();
                spinning = spin;
                _that.invalidate();
            }
        });
        _spinningAnimator.setRepeatCount(ValueAnimator.INFINITE);
        _spinningAnimator.start();
    }

    /**
     * Field initializers run after super(context), so getContext() is already available here;
     * animateText later overwrites all three sizes on every frame.
     */
    float variableTextSize1 = getPixelfromTextSizeDP(10);
    float variableTextSize2 = getPixelfromTextSizeDP(10);
    float variableTextSize3 = getPixelfromTextSizeDP(10);

    ValueAnimator _textAnimator = null;

    public void animateText() {
        if (_textAnimator != null) _textAnimator.cancel();
        // Runs from 20 dp to 0 dp through getPixelfromTextSizeDP, which adds 0.5, so at density 2
        // the size goes from 40.5 px to 0.5 px rather than to 0.
        _textAnimator = ValueAnimator.ofFloat(getPixelfromTextSizeDP(20), getPixelfromTextSizeDP(0));
        _textAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        _textAnimator.setDuration(1000);
        _textAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float textSize = (float) animation.getAnimatedValue();
                variableTextSize1 = textSize;
                // The second and third sizes are 1.3 and 1.6 times the first, e.g. a first size of
                // 20 px gives 26 px and 32 px.
                variableTextSize2 = textSize + textSize * 0.3f;
                variableTextSize3 = textSize + textSize * 0.6f;
                _that.invalidate();
            }
        });
        _textAnimator.start();
    }

    public boolean isDisabled() {
        return disable;
    }

    /**
     * Only records the flag and requests no redraw, so the overlay changes on the next invalidate,
     * which any running animator triggers on each frame.
     */
    @Override
    public void setDisabled(boolean disabled) {
        disable = disabled;
    }

    float _quietAlpha = 0;
    ValueAnimator _quietAlphaAnimator = null;
    float _blueAlpha = 0;
    ValueAnimator _blueAlphaAnimator = null;
    /**
     * Starts at 50 dp; animateRHeight runs it down to 0 and back up to 50 dp.
     */
    float _rHeight = getPixelFromDP(50);
    ValueAnimator _rHeightAnimator = null;
    /**
     * Moves the cut-out and stroked rectangle inwards from each frame corner in onDraw; it is 0
     * except while animateRadius is running.
     */
    float _radius = 0;
    ValueAnimator _radiusAnimator = null;
    float _buttonRadius = 0;
    ValueAnimator _buttonRadiusAnimator = null;

    public String textCloser = "Hold the device closer";
    public String textSteady = "Steady";
    public String textSharp = "";
    public String textSharp2 = "";
    public boolean showTextFrame = false;
    public boolean showTextCloser = false;
    public boolean showTextSteady = false;
    public boolean isSharp = true;
    private final Rect textBoundsCloser = new Rect();
    private final Rect textBoundsSteady = new Rect();
    private final Rect textBoundsSharp = new Rect();

    /**
     * Call only after layout: animateRadius reads getWidth(), which is 0 before the view is
     * measured, and the radius animation would then stay at 0.
     */
    public void start() {
        animateRadius();
        animateBlueAlpha();
        animateRHeight();
        animateText();
        animateSpinning();
    }

    /**
     * end() moves each running animator to its final value and fires a last update, so _radius
     * returns to 0 and _rHeight to 50 dp; the repeating spin and quiet-alpha loops are ended as
     * well.
     */
    public void stop() {
        if (_textAnimator != null && _textAnimator.isStarted()) {
            _textAnimator.end();
        }
        if (_spinningAnimator != null && _spinningAnimator.isStarted()) {
            _spinningAnimator.end();
        }
        if (_quietAlphaAnimator != null && _quietAlphaAnimator.isStarted()) {
            _quietAlphaAnimator.end();
        }
        if (_blueAlphaAnimator != null && _blueAlphaAnimator.isStarted()) {
            _blueAlphaAnimator.end();
        }
        if (_rHeightAnimator != null && _rHeightAnimator.isStarted()) {
            _rHeightAnimator.end();
        }
        if (_radiusAnimator != null && _radiusAnimator.isStarted()) {
            _radiusAnimator.end();
        }
        if (_buttonRadiusAnimator != null && _buttonRadiusAnimator.isStarted()) {
            _buttonRadiusAnimator.end();
        }
    }

    /**
     * setWillNotDraw(false) makes Android call onDraw for this view, and _that must be assigned
     * here because every listener depends on it.
     */
    public TouchViewDocumentFinder(Context context) {
        super(context);
        setWillNotDraw(false);
        _that = this;
    }

    /**
     * Copies eight guide lines, three points and a radius into the public fields once, so later
     * changes to the abstraction appear only after another call. A null argument throws
     * NullPointerException.
     */
    public void setDocumentAbstraction(GenuineIDDocumentUIAbstraction documentAbstraction) {
        line1_x1 = documentAbstraction.getLine1X1();
        line1_y1 = documentAbstraction.getLine1Y1();
        line1_x2 = documentAbstraction.getLine1X2();
        line1_y2 = documentAbstraction.getLine1Y2();

        line2_x1 = documentAbstraction.getLine2X1();
        line2_y1 = documentAbstraction.getLine2Y1();
        line2_x2 = documentAbstraction.getLine2X2();
        line2_y2 = documentAbstraction.getLine2Y2();

        line3_x1 = documentAbstraction.getLine3X1();
        line3_y1 = documentAbstraction.getLine3Y1();
        line3_x2 = documentAbstraction.getLine3X2();
        line3_y2 = documentAbstraction.getLine3Y2();

        line4_x1 = documentAbstraction.getLine4X1();
        line4_y1 = documentAbstraction.getLine4Y1();
        line4_x2 = documentAbstraction.getLine4X2();
        line4_y2 = documentAbstraction.getLine4Y2();

        line5_x1 = documentAbstraction.getLine5X1();
        line5_y1 = documentAbstraction.getLine5Y1();
        line5_x2 = documentAbstraction.getLine5X2();
        line5_y2 = documentAbstraction.getLine5Y2();

        line6_x1 = documentAbstraction.getLine6X1();
        line6_y1 = documentAbstraction.getLine6Y1();
        line6_x2 = documentAbstraction.getLine6X2();
        line6_y2 = documentAbstraction.getLine6Y2();

        line7_x1 = documentAbstraction.getLine7X1();
        line7_y1 = documentAbstraction.getLine7Y1();
        line7_x2 = documentAbstraction.getLine7X2();
        line7_y2 = documentAbstraction.getLine7Y2();

        line8_x1 = documentAbstraction.getLine8X1();
        line8_y1 = documentAbstraction.getLine8Y1();
        line8_x2 = documentAbstraction.getLine8X2();
        line8_y2 = documentAbstraction.getLine8Y2();

        pul_x = documentAbstraction.getPULX();
        pul_y = documentAbstraction.getPULY();

        plr_x = documentAbstraction.getPLRX();
        plr_y = documentAbstraction.getPLRY();

        p_x = documentAbstraction.getPX();
        p_y = documentAbstraction.getPY();

        radius = documentAbstraction.getRadius();
    }

    /**
     * Converts dp to pixels with the display metrics, e.g. 6 dp at density 2 gives 12 px.
     */
    private float getPixelFromDP(int dp) {
        Resources r = getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    private float getPixelFromDP(float dp) {
        Resources r = getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Multiplies by density and adds 0.5, so 10 dp at density 2 gives 20.5 and 0 dp gives 0.5.
     */
    private float getPixelfromTextSizeDP(int dp) {
        Context context = this.getContext();
        Resources r = context.getResources();
        float scale = r.getDisplayMetrics().density;
        return dp * scale + 0.5f;
    }

    /**
     * Start and end are both 210, so _quietAlpha stays at 210 while the loop repeats every second
     * and keeps requesting redraws. start() does not call this method.
     */
    public void animateQuietAlpha() {
        if (_quietAlphaAnimator != null) {
            _quietAlphaAnimator.cancel();
        }
        _quietAlphaAnimator = ValueAnimator.ofFloat(210, 210);
        _quietAlphaAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        _quietAlphaAnimator.setDuration(1000);
        _quietAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (float) animation.getAnimatedValue();
                _quietAlpha = alpha;
                _that.invalidate();
            }
        });
        _quietAlphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
        _quietAlphaAnimator.start();
    }

    /**
     * Runs once without repeating; its final value stays in _blueAlpha afterwards, and _blueAlpha
     * is 0 before the first update.
     */
    private void animateBlueAlpha() {
        if (_blueAlphaAnimator != null) {
            _blueAlphaAnimator.cancel();
        }
        // Constant value 150 on every density. It becomes the text paint alpha in onDraw.
        _blueAlphaAnimator = ValueAnimator.ofFloat(150, 150);
        _blueAlphaAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        _blueAlphaAnimator.setDuration(1000);
        _blueAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (float) animation.getAnimatedValue();
                _blueAlpha = alpha;
                _that.invalidate();
            }
        });
        _blueAlphaAnimator.start();
    }

    private void animateRHeight() {
        if (_rHeightAnimator != null) {
            _rHeightAnimator.cancel();
        }
        // Three keyframes of 50 dp, 0 and 50 dp spread over one second, with the bounce easing
        // applied to the elapsed fraction.
        _rHeightAnimator = ValueAnimator.ofFloat(getPixelFromDP(50), getPixelFromDP(0), getPixelFromDP(50));
        _rHeightAnimator.setInterpolator(new BounceInterpolator());
        _rHeightAnimator.setDuration(1000);
        _rHeightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                _rHeight = (float) animation.getAnimatedValue();
                _that.invalidate();
            }
        });
        _rHeightAnimator.start();
    }

    private void animateRadius() {
        if (_radiusAnimator != null) {
            _radiusAnimator.cancel();
        }
        // Peaks at one eighth of the view width, e.g. 135 px on a 1080 px view, then returns to 0,
        // so the cut-out shrinks inwards and grows back.
        _radiusAnimator = ValueAnimator.ofFloat(0, getWidth() / 8.0f, 0);
        _radiusAnimator.setInterpolator(new BounceInterpolator());
        _radiusAnimator.setDuration(1000);
        _radiusAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                _radius = (float) animation.getAnimatedValue();
                _that.invalidate();
            }
        });
        _radiusAnimator.start();
    }

    /**
     * Uses the same range and timing as animateRadius but writes _buttonRadius; start() does not
     * call this method.
     */
    private void animateButtonRadius() {
        if (_buttonRadiusAnimator != null) {
            _buttonRadiusAnimator.cancel();
        }
        _buttonRadiusAnimator = ValueAnimator.ofFloat(0, getWidth() / 8.0f, 0);
        _buttonRadiusAnimator.setInterpolator(new BounceInterpolator());
        _buttonRadiusAnimator.setDuration(1000);
        _buttonRadiusAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                _buttonRadius = (float) animation.getAnimatedValue();
                _that.invalidate();
            }
        });
        _buttonRadiusAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // When disabled, nothing beyond super.onDraw is drawn.
        if (!disable) {

            // Paints and the path are rebuilt on every frame, so no setting from an earlier frame
            // carries over.
            paint = new Paint();
            Path path = new Path();
            _textPaint = new Paint();

            paint.setColor(this.getBackgroundColor());
            paint.setAlpha(210);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(this.getPixelFromDP(1));

            // Both operands are ints, so each margin is truncated before it becomes a float, e.g.
            // a width of 900 gives 30 but 899 gives 29.
            float marginX = (ur_X - ul_X) / 30;
            float marginY = (ll_Y - ul_Y) / 30;

            // darken everything outside the frame (even-odd fill cuts out the inner quadrangle)
            path.moveTo(-10, -10);
            path.lineTo(-10, getHeight() + 10);
            path.lineTo(getWidth() + 10, getHeight() + 10);
            path.lineTo(getWidth() + 10, -10);
            path.close();

            // The inner contour runs top-left, bottom-left, bottom-right, top-right, each corner
            // moved inwards by _radius plus the margin; with ul_X=90, ul_Y=400, marginX=30,
            // marginY=10 and _radius 0 it starts at (120, 410).
            path.moveTo(ul_X + _radius + marginX, ul_Y + _radius + marginY);
            path.lineTo(ll_X + _radius + marginX, ll_Y - _radius - marginY);
            path.lineTo(lr_X - _radius - marginX, lr_Y - _radius - marginY);
            path.lineTo(ur_X - _radius - marginX, ur_Y + _radius + marginY);
            path.close();
            path.setFillType(Path.FillType.EVEN_ODD);
            canvas.drawPath(path, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(this.getPixelFromDP(3));
            paint.setStrokeWidth(this.getPixelFromDP(6));
            paint.setAlpha(255);
            paint.setColor(this.getBackgroundColor());

            // Uses only the top-left and bottom-right corners, so it matches the cut-out exactly
            // only when the frame is an axis-aligned rectangle; the paint is opaque background
            // colour at 6 dp.
            canvas.drawRect(ul_X + _radius + marginX, ul_Y + _radius + marginY, lr_X - _radius - marginX, lr_Y - _radius - marginY, paint);

            // data page
            if (_showMRZArea) {
                paint.setColor(Color.parseColor("#000000"));
                paint.setStrokeWidth(this.getPixelFromDP(4));
                paint.setAlpha(50);
                // Spans from 35 dp below the frame's vertical middle to 25 dp above its bottom, is
                // inset 40 dp at each side and has 6 dp corner rounding, at alpha 50 of 255.
                canvas.drawRoundRect(ul_X + getPixelFromDP(40), ul_Y + ((lr_Y - ul_Y) / 2) + getPixelFromDP(35), lr_X - getPixelFromDP(40), lr_Y - getPixelFromDP(25), getPixelFromDP(6), getPixelFromDP(6), paint);
            }

            // corner markers
            if (ul_X != 0 && ul_Y != 0) {
                paint.setStrokeWidth(this.getPixelFromDP(12));
                paint.setColor(Color.parseColor("#00019a"));
                paint.setAlpha(50);

                canvas.drawLine(ul_X, ul_Y - this.getPixelFromDP(6), ul_X, ul_Y + this.getPixelFromDP(25), paint);
                canvas.drawLine(ul_X - this.getPixelFromDP(6), ul_Y, ul_X + this.getPixelFromDP(25), ul_Y, paint);

                canvas.drawLine(lr_X, lr_Y - this.getPixelFromDP(25), lr_X, lr_Y + this.getPixelFromDP(6), paint);
                canvas.drawLine(lr_X - this.getPixelFromDP(25), lr_Y, lr_X + this.getPixelFromDP(6), lr_Y, paint);

                canvas.drawLine(ur_X, ur_Y - this.getPixelFromDP(6), ur_X, ur_Y + this.getPixelFromDP(25), paint);
                canvas.drawLine(ur_X - this.getPixelFromDP(25), ur_Y, ur_X + this.getPixelFromDP(6), ur_Y, paint);

                canvas.drawLine(ll_X, ll_Y - this.getPixelFromDP(25), ll_X, ll_Y + this.getPixelFromDP(6), paint);
                canvas.drawLine(ll_X - this.getPixelFromDP(6), ll_Y, ll_X + this.getPixelFromDP(25), ll_Y, paint);
            }

            // text drawing
            float posX = getWidth() / 2.0f;
            float posY = getHeight();
            float textOffset = getHeight() / 3;
            float ypos = getHeight();

            _textPaint.setStyle(Paint.Style.FILL);
            _textPaint.setColor(getPrimaryColor());
            _textPaint.setAlpha((int) _blueAlpha);
            _textPaint.setStyle(Paint.Style.STROKE);

            // progress bar along the bottom edge
            canvas.save();

            // Inner frame width plus 6 dp. Example at density 1 with ul_X=90, ur_X=990, view width
            // 1080: marginX=30, rectPadding=846, center=963, step=70.5. The bar starts at 117.
            // Progress 6 ends at 540 and progress 12 at 963, i.e. 117+846. This holds only while
            // the frame is horizontally centred.
            float rectPadding = ((ur_X - ul_X) - (2 * marginX)) + this.getPixelFromDP(6);
            float rectMiddle = (getWidth() / 2.0f);
            float center = rectMiddle + (rectPadding / 2);

            float shiftCoefficient = rectPadding / _maxProgress;

            _textPaint.setColor(getPrimaryColor());
            _textPaint.setStrokeWidth(38);
            // The bar sits on the bottom-left corner's y and starts 3 dp left of the inset left
            // edge. Its right end is center minus one step for each unit below _maxProgress, so at
            // progress 0 the end lands on the start (963 − 846 = 117). The stroke is 38 px
            // whatever the screen density.
            canvas.drawLine((ll_X + marginX) - this.getPixelFromDP(3), ll_Y, center - (shiftCoefficient * (_maxProgress - _progress)), ll_Y, _textPaint);
            paint.setColor(Color.DKGRAY);
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(120);

            canvas.restore();
        }
    }

    /**
     * Centres the text horizontally on posX using its measured bounds, with posY as the baseline.
     * When getTextFont() names an asset, the typeface is loaded from assets on each call, and a
     * load failure is printed while the current typeface is kept. It relies on _textPaint, which
     * onDraw creates.
     */
    private void drawText(float posX, float posY, float textSize, String text, int color, Canvas canvas) {
        this._textPaint.setColor(color);
        try {
            if (getTextFont() != "") {
                Typeface typeface = Typeface.createFromAsset(getResources().getAssets(), getTextFont()); // font in assets
                if (typeface != null) {
                    if (text != "") {
                        _textPaint.setTypeface(typeface);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        this._textPaint.setTextSize(textSize);
        this._textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this._textPaint.setStrokeWidth(this.getPixelFromDP(0.5f));
        Rect bounds2 = new Rect();
        this._textPaint.getTextBounds(text, 0, text.length(), bounds2);
        // The half width is integer-divided, e.g. posX 540 and 200 px of text start drawing at x
        // 440.
        canvas.drawText(text, posX - bounds2.width() / 2, posY, this._textPaint);
    }

    /**
     * Works like the other overload but draws with the given alpha, then sets the paint's alpha
     * back.
     */
    private void drawText(float posX, float posY, float textSize, String text, int color, int alpha, Canvas canvas) {
        this._textPaint.setColor(color);
        try {
            if (getTextFont() != "") {
                Typeface typeface = Typeface.createFromAsset(getResources().getAssets(), getTextFont()); // font in assets
                if (typeface != null) {
                    if (text != "") {
                        _textPaint.setTypeface(typeface);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The alpha is saved after setColor, so the value restored is the colour's own alpha, not
        // the alpha the paint had before this call.
        int oldAlpha = this._textPaint.getAlpha();
        this._textPaint.setAlpha(alpha);

        this._textPaint.setTextSize(textSize);
        this._textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this._textPaint.setStrokeWidth(this.getPixelFromDP(0.5f));
        Rect bounds2 = new Rect();
        this._textPaint.getTextBounds(text, 0, text.length(), bounds2);
        canvas.drawText(text, posX - bounds2.width() / 2, posY, this._textPaint);

        this._textPaint.setAlpha(oldAlpha);
    }
}
