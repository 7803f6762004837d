/*
 * A custom View that draws a prompt string near the top and can draw points and edges onto the
 * last canvas it received. On its first draw it shifts all eight public corner points by one
 * vertical offset so the frame is centred, and it records that shift in offset. start() launches
 * five one-second ValueAnimators. Each update writes animation fields and invalidates the view. Of
 * those fields, onDraw reads only variableTextSize2, which slides the text horizontally. drawPoint
 * and drawLine use the static _canvas, which is null until onDraw has run at least once.
 */
package com.talretor.mobile.capture.view;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BounceInterpolator;

import com.talretor.genuineidmobilecore.utils.Point2D;
import com.talretor.mobile.capture.R;
import com.talretor.mobile.capture.helper.Edge2D;

import java.util.ArrayList;

public class Correction2View extends View {
    /**
     * Holds this view so the anonymous animator listeners can call invalidate() on it. Inside
     * those listeners, this refers to the listener itself.
     */
    Correction2View _that = null;
    public Activity mainActivity = null;

    private int _primaryColor = Color.WHITE;
    private int _fontColor1 = Color.WHITE;
    private int _fontColor2 = Color.WHITE;
    private int _correctionColor = Color.WHITE;
    private String _textFont = "";

    public boolean moved = false;

    /**
     * Because the field is static, it holds the canvas from the most recent onDraw of any
     * instance, and drawPoint and drawLine draw onto that canvas.
     */
    public static Canvas _canvas = null;

    /**
     * These points are set by the caller in view pixels. onDraw adds the same vertical shift to
     * every one of them once, so their positions relative to each other are kept.
     */
    public Point2D UL = new Point2D(), UR = new Point2D(), LR = new Point2D(), LL = new Point2D(); // corner points
    public Point2D FrameUL = new Point2D(), FrameUR = new Point2D(), FrameLR = new Point2D(), FrameLL = new Point2D(); // corner points

    /**
     * Guards the one-time shift in onDraw. Setting it back to false makes the next draw add a
     * second shift on top of the first.
     */
    public boolean addedY = false;

    public int width = 0;
    public int height = 0;

    public int dWidth = 0;
    public int dHeight = 0;

    int pointColor = Color.GREEN;
    int lineColor = Color.RED;
    Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint _paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Field initializers run after the View super constructor, so getResources() and the dp
     * conversions in the fields below can already be used.
     */
    Resources r = getResources();



    float _blueAlpha = 0;
    /**
     * Starts at 50dp, the same value animateRHeight starts and ends at, so the value does not jump
     * when the animation begins.
     */
    float _rHeight = getPixelFromDP(50);
    ValueAnimator _blueAlphaAnimator = null;
    ValueAnimator _rHeightAnimator = null;
    float _radius = 0;
    ValueAnimator _radiusAnimator = null;

    float variableTextSize1 = getPixelfromTextSizeDP(10);
    float variableTextSize2 = getPixelfromTextSizeDP(10);
    float variableTextSize3 = getPixelfromTextSizeDP(10);
    ValueAnimator _textAnimator = null;

    float _buttonRadius1 = getPixelFromDP(0);
    float _buttonRadius2 = getPixelFromDP(0);
    float _buttonRadius3 = getPixelFromDP(0);
    float _buttonRadius4 = getPixelFromDP(0);
    ValueAnimator _buttonRadiusAnimator = null;

    /**
     * The vertical shift in pixels that onDraw added to every point. Subtracting it gives a
     * point's y before the shift.
     */
    public double offset = 0;

    public Correction2View(Context context) {
        super(context);
        Log.d("correction", "CorrectionView");
        _that = this;
        init(context);
    }

    public Correction2View(Context context, AttributeSet attrs) {
        super(context, attrs);
        _that = this;
        init(context);

    }

    public Correction2View(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _that = this;
        init(context);
    }

    // color setters
    public void setPrimaryColor(int i) {
        _primaryColor = i;
    }

    public void setFontColor1(int i) {
        _fontColor1 = i;
    }

    public void setFontColor2(int i) {
        _fontColor2 = i;
    }

    public void setCorrectionColor(int i) {
        _correctionColor = i;
    }

    public void setTextFont(String i) {
        _textFont = i;
    }

    /**
     * Converts dp to pixels with the display density. For example, 50dp at density 2 is 100px.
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
     * Computes dp * density + 0.5 without truncating, so 18dp at density 3 gives 54.5px, not a
     * whole number.
     */
    private float getPixelfromTextSizeDP(int dp) {
        // Get the screen's density scale
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return dp * scale + 0.5f;
    }


    /**
     * Every draw helper resets the colour, and some reset the width or style, so these settings on
     * _paint last only until the first helper call.
     */
    private void init(Context context) {

        _paint.setColor(Color.parseColor("#1e90ff"));
        _paint.setStrokeWidth(getPixelFromDP(1));
        _paint.setStyle(Paint.Style.STROKE);
        _paint.setAntiAlias(true);

        _paint2.setStrokeWidth(getPixelFromDP(1));
        _paint2.setStyle(Paint.Style.STROKE);
        _paint2.setAntiAlias(true);

    }

    /**
     * The y argument is added to each point's y coordinate. For example, a point at (10, 20) with
     * y = 100 is drawn as a 5dp circle centred at (10, 120).
     */
    public void drawPoint(ArrayList<Point2D> points, int x, int y) {
        for (Point2D p : points) {
            _paint.setColor(pointColor);
            _canvas.drawCircle(p.x(), p.y() + y, getPixelFromDP(5), _paint);
        }
    }

    public void drawLine(ArrayList<Edge2D> lines, int x, int y, int width) {
        for (Edge2D l : lines) {
            // The width is in pixels and stays set on the shared _paint, so drawPoint calls made
            // afterwards also stroke with it.
            _paint.setStrokeWidth(width);
            _paint.setColor(lineColor);
            _canvas.drawLine(l.get_vertices()[0].x(), l.get_vertices()[0].y() + y, l.get_vertices()[1].x(), l.get_vertices()[1].y() + y, _paint);
            _paint.setColor(lineColor);
            _canvas.drawCircle(l.get_vertices()[0].x(), l.get_vertices()[0].y() + y, 3, _paint);
            _canvas.drawCircle(l.get_vertices()[1].x(), l.get_vertices()[1].y() + y, 3, _paint);
        }
    }

    /**
     * The same conversion as getPixelFromDP, but it uses the Resources captured in the field r.
     */
    private float dp2pixel(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    private void animateBlueAlpha() {
        // Each animate method cancels its previous animator before replacing it, so two animators
        // never write the same field at once.
        if (_blueAlphaAnimator != null) {
            _blueAlphaAnimator.cancel();
        }
        // Both ends are the same 150dp value truncated to int, so every update sets _blueAlpha to
        // that one value for the second.
        _blueAlphaAnimator = ValueAnimator.ofFloat((int)getPixelFromDP(150), (int)getPixelFromDP(150));
        _blueAlphaAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        _blueAlphaAnimator.setDuration(1000); // 1 second
        _blueAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // ofFloat animators report Float values, so the cast is needed before unboxing.
                float value = (Float) (animation.getAnimatedValue());
                _blueAlpha = value;
                _that.invalidate();
            }
        });

        _blueAlphaAnimator.start();
    }

    private void animateRHeight() {
        if (_rHeightAnimator != null) {
            _rHeightAnimator.cancel();
        }
        // Goes from 50dp down to 0 and back to 50dp with a bounce, so _rHeight ends where it
        // started.
        _rHeightAnimator = ValueAnimator.ofFloat(getPixelFromDP(50), getPixelFromDP(0), getPixelFromDP(50));
        _rHeightAnimator.setInterpolator(new BounceInterpolator());
        _rHeightAnimator.setDuration(1000); // 1 seconds
        _rHeightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) (animation.getAnimatedValue());
                _rHeight = value;
                _that.invalidate();
            }
        });

        _rHeightAnimator.start();
    }

    private void animateRadius() {
        if (_radiusAnimator != null) {
            _radiusAnimator.cancel();
        }
        // getWidth() is read when the animation starts, so the radius stays 0 throughout if the
        // view has no width yet. On a 1080px-wide view it peaks at 135px.
        _radiusAnimator = ValueAnimator.ofFloat(0, getWidth()/8.0f, 0);
        _radiusAnimator.setInterpolator(new BounceInterpolator());
        _radiusAnimator.setDuration(1000); // 1 seconds
        _radiusAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) (animation.getAnimatedValue());
                _radius = value;
                _that.invalidate();
            }
        });

        _radiusAnimator.start();
    }

    private void animateText() {
        if (_textAnimator != null) {
            _textAnimator.cancel();
        }
        // Because getPixelfromTextSizeDP adds 0.5, the end value is 0.5px, not 0. At density 2 it
        // starts at 40.5, making the second size 52.65 and the third 64.8.
        _textAnimator = ValueAnimator.ofFloat(getPixelfromTextSizeDP(20), getPixelfromTextSizeDP(0));
        _textAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        _textAnimator.setDuration(1000); // 1 seconds
        _textAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) (animation.getAnimatedValue());
                variableTextSize1 = value;
                variableTextSize2 = value + 0.3f*value;
                variableTextSize3 = value + 0.6f*value;
                _that.invalidate();
            }
        });

        _textAnimator.start();
    }

    private void animateButtonRadius() {
        if (_buttonRadiusAnimator != null) {
            _buttonRadiusAnimator.cancel();
        }
        // The four radii rise from 0 to a peak and back to 0, at 1, 1.4, 1.8 and 2.2 times the
        // base. At density 2 the base peaks at 28px, so the last radius peaks at 61.6px.
        _buttonRadiusAnimator = ValueAnimator.ofFloat(0, getPixelFromDP(14), 0);
        _buttonRadiusAnimator.setInterpolator(new BounceInterpolator());
        _buttonRadiusAnimator.setDuration(1000); // 1 seconds
        _buttonRadiusAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) (animation.getAnimatedValue());
                _buttonRadius1 = value;
                _buttonRadius2 = value + 0.4f * value;
                _buttonRadius3 = value + 0.8f * value;
                _buttonRadius4 = value + 1.2f * value;
                _that.invalidate();
            }
        });

        _buttonRadiusAnimator.start();
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    @Override
    public void onDraw(Canvas canvas) {

        if (!addedY){
            addedY = true;
            // shift all points once so the frame is vertically centered
            float halfFrameHeight = (FrameLL.y() - FrameUL.y())/2.0f;
            offset = (getHeight()/2 - halfFrameHeight);
            UL.y(UL.y() + getHeight()/2 - halfFrameHeight);
            UR.y(UR.y() + getHeight()/2 - halfFrameHeight);
            LR.y(LR.y() + getHeight()/2 - halfFrameHeight);
            LL.y(LL.y() + getHeight()/2 - halfFrameHeight);
            FrameUL.y(FrameUL.y() + getHeight()/2 - halfFrameHeight);
            FrameUR.y(FrameUR.y() + getHeight()/2 - halfFrameHeight);
            FrameLR.y(FrameLR.y() + getHeight()/2 - halfFrameHeight);
            FrameLL.y(FrameLL.y() + getHeight()/2 - halfFrameHeight);
        }



        // Stores the canvas so drawPoint and drawLine can draw on it.
        _canvas = canvas;

        float textX = (float) getWidth()/2f;
        float textY = (float) getHeight()/6f;

        _paint.setStyle(Paint.Style.STROKE);
        // The text sits a sixth of the height plus 40dp down, centred on textX plus the animated
        // offset. On a 1080x1920 view with the animation finished at density 2, the centre is near
        // x 540.65 and y 400.
        drawText(textX+variableTextSize2, textY+getPixelFromDP(40), getPixelfromTextSizeDP(18), getResources().getString(R.string.document_check_question), _fontColor1, canvas);
    }
    
    /**
     * Each call restarts all five animations from their first value, and every one runs for one
     * second.
     */
    public void start() {
        animateRadius();
        animateBlueAlpha();
        animateRHeight();
        animateText();
        animateButtonRadius();
    }

    /**
     * drawText leaves _paint in FILL_AND_STROKE with this colour and size, so drawPoint and
     * drawLine calls made after a draw produce filled circles.
     */
    private void drawText(float x, float y, float size, String text, int color, Canvas canvas) {
        _paint.setColor(color);
        Typeface typeface;
        // The typeface is loaded from the assets on every call. A font that cannot be loaded
        // throws, the exception is ignored, and the paint keeps its current typeface.
        try {
            typeface = Typeface.createFromAsset(getResources().getAssets(), _textFont);
            if (typeface != null) {
                _paint.setTypeface(typeface);
            }
        } catch (Exception e) {
        }
        _paint.setTextSize(size);
        _paint.setStyle(Paint.Style.FILL_AND_STROKE);
        _paint.setStrokeWidth(getPixelFromDP(0.5f));
        Rect bounds = new Rect();
        _paint.getTextBounds(text, 0, text.length(), bounds);
        // bounds.width()/2 is integer division. It moves the text left by half its measured width
        // so that x is the text's centre.
        canvas.drawText(text, x-bounds.width()/2, y, _paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }
}
