/*
 * Draws centered NFC instruction captions whose wording depends on state flags, and slides the
 * text sideways into place when start() runs. Callers set colors, an asset font path and the
 * error, hold-still and done flags through setters that only store values, so changes show on the
 * next redraw. start() launches two one-second animators whose listeners write shared fields and
 * invalidate the view. onDraw reads those fields to offset each caption line. drawText sets font,
 * color and size on the one shared Paint before each line.
 */
package com.talretor.mobile.capture.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.talretor.mobile.capture.R;

/**
 * <code>
 *      // in layout xml
 *      <NFCView
 *          android:layout_width="150dp"
 *          android:layout_height="150dp"
 *          android:id="@+id/nfcView"
 *          />
 *
 *      // in java
 *      nfcView = findViewById(R.id.nfcView);
 *      nfcView.setPrimaryColor(Color.YELLOW);
 *      nfcView.setTextFont("Montserrat-Medium.ttf");
 *      nfcView.setNFCHoldStill(true);
 *      // or
 *      nfcView.setNFCReadError(true);
 *      nfcView.start();
 * </code>
 */
public class NFCView extends View {
    private static final String TAG = "NFCView";
    private Paint _paint;
    private int _primaryColor = Color.WHITE;
    private int _fontColor1 = Color.WHITE;
    private int _fontColor2 = Color.WHITE;
    private String _textFont = "";
    private boolean _nfcReadError = false;
    private boolean _nfcHoldStill = false;
    private boolean _nfcDone = false;

    public NFCView(Context context) {
        super(context);
        initialize();
    }

    public NFCView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public NFCView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public void setPrimaryColor(int primaryColor){ _primaryColor = primaryColor; }
    public void setFontColor1(int fontColor1){ _fontColor1 = fontColor1; }
    public void setFontColor2(int fontColor2){ _fontColor2 = fontColor2; }
    public void setTextFont(String textFont){ _textFont = textFont; }
    public void setNFCReadError(boolean nfcReadError){ _nfcReadError = nfcReadError; }
    /**
     * A true hold-still clears the read-error flag because onDraw tests the error first; with both
     * set, the hold-still caption could never show.
     */
    public void setNFCHoldStill(boolean nfcHoldStill){
        if(nfcHoldStill) _nfcReadError = false;
        _nfcHoldStill = nfcHoldStill;
    }
    public void setNFCDone(boolean nfcDone){ _nfcDone = nfcDone; }

    /**
     * Runs after the field initializers in every constructor and creates the one Paint reused by
     * all drawing; drawText replaces its green color and 20px size before any text is drawn.
     */
    private void initialize(){
        _paint = new Paint();
        _paint.setAntiAlias(true);
        _paint.setDither(true);
        _paint.setTextSize(20);
        _paint.setColor(Color.GREEN);
        _paint.setStyle(Paint.Style.FILL);
    }

    float _blueAlpha = 0.f;
    /**
     * Field initializers run after the View super constructor, so getResources() is already usable
     * here.
     */
    float _rHeight = getPixelFromDP(50);
    ValueAnimator _blueAlphaAnimator = null;
    private void animateBlueAlpha(){
        // Cancelling the previous animator lets start() be called again without two animators
        // writing the same field.
        if(_blueAlphaAnimator != null){
            _blueAlphaAnimator.cancel();
        }

        _blueAlphaAnimator = ValueAnimator.ofFloat((int)getPixelFromDP(150), (int)getPixelFromDP(150));
        _blueAlphaAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        _blueAlphaAnimator.setDuration(1000);
        _blueAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float f = (Float) (valueAnimator.getAnimatedValue());
                _blueAlpha = f;
                _that.invalidate();
            }
        });
        _blueAlphaAnimator.start();
    }

    float variableTextSize1 = getPixelfromTextSizeDP(10);
    float variableTextSize2 = getPixelfromTextSizeDP(10);
    float variableTextSize3 = getPixelfromTextSizeDP(10);
    ValueAnimator _textAnimator = null;
    private void animateText(){
        if(_textAnimator != null){
            _textAnimator.cancel();
        }

        // Runs from about 20dp in pixels down to 0.5, because the helper adds 0.5 even for 0. At
        // density 2 it starts at 40.5, so the offsets of the second and third lines start at 52.65
        // and 64.8 and end at 0.65 and 0.8, moving the text left toward center.
        _textAnimator = ValueAnimator.ofFloat(getPixelfromTextSizeDP(20), getPixelfromTextSizeDP(0));
        _textAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        _textAnimator.setDuration(1000);
        _textAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float f = (Float) (valueAnimator.getAnimatedValue());
                variableTextSize1 = f;
                // Lower lines get larger offsets (1.3x and 1.6x), so they move farther and arrive
                // staggered.
                variableTextSize2 = f + f * 0.3f;
                variableTextSize3 = f + f * 0.6f;
                _that.invalidate();
            }
        });
        _textAnimator.start();
    }

    private NFCView _that = this;
    /**
     * Until this is called, the offsets keep their initial 10dp-based values and the captions sit
     * slightly right of center.
     */
    public void start(){
        animateBlueAlpha();
        animateText();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Captions are centered on the horizontal midpoint and anchored at one sixth of the
        // height; the dp steps below space the baselines of the lines.
        float posx = getWidth() / 2.f;
        float posy = getHeight() / 6.f;

        // blue
        _paint.setStyle(Paint.Style.FILL);
        _paint.setColor(_primaryColor);
        _paint.setAlpha( (int) _blueAlpha);
        _paint.setStyle(Paint.Style.STROKE);

        // Flags are checked in priority order: read error, then hold still, then the prompt while
        // not done, and the done captions only when no earlier flag applies.
        if(_nfcReadError) {
            drawText(posx + variableTextSize2, posy, getPixelfromTextSizeDP(25), getResources().getString(R.string.nfc_readerror1), _fontColor1, canvas);
            drawText(posx + variableTextSize2, posy + getPixelFromDP(30), getPixelfromTextSizeDP(25), getResources().getString(R.string.nfc_readerror2), _fontColor1, canvas);
        }else if(_nfcHoldStill) {
            drawText(posx + variableTextSize2, posy, getPixelfromTextSizeDP(25), getResources().getString(R.string.nfc_holdstill), _fontColor1, canvas);
        } else if(!_nfcDone) {
            drawText(posx + variableTextSize2, posy - getPixelFromDP(30), getPixelfromTextSizeDP(25), getResources().getString(R.string.nfc_caption1), _fontColor1, canvas);
            drawText(posx + variableTextSize2, posy, getPixelfromTextSizeDP(25), getResources().getString(R.string.nfc_caption2), _fontColor1, canvas);
            drawText(posx + variableTextSize3, posy + getPixelFromDP(30), getPixelfromTextSizeDP(25), getResources().getString(R.string.nfc_caption3), _fontColor1, canvas);
        } else {
            drawText(posx + variableTextSize2, posy - getPixelFromDP(30), getPixelfromTextSizeDP(25), getResources().getString(R.string.nfc_donecaption1), _fontColor1, canvas);
            drawText(posx + variableTextSize2, posy + getPixelFromDP(10), getPixelfromTextSizeDP(25), getResources().getString(R.string.nfc_donecaption2), _fontColor1, canvas);
            drawText(posx + variableTextSize3, posy + getPixelFromDP(40), getPixelfromTextSizeDP(25), getResources().getString(R.string.nfc_donecaption3), _fontColor1, canvas);
        }
    }

    private void drawText(float posx, float posy, float textSize, String text, int fontColor, Canvas canvas) {
        _paint.setColor(fontColor);

        // set typeface
        try {
            // The font is reloaded from the asset path on every line drawn; if loading throws, the
            // exception is ignored and the Paint keeps its current typeface.
            Typeface tf = Typeface.createFromAsset(getResources().getAssets(), _textFont);
            if (tf != null) {
                _paint.setTypeface(tf);
            }
        }catch(Exception ex) {}

        _paint.setTextSize(textSize);
        _paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // FILL_AND_STROKE with a 0.5dp stroke slightly thickens the glyphs.
        _paint.setStrokeWidth(getPixelFromDP(0.5f));
        Rect textBounds = new Rect();
        _paint.getTextBounds(text, 0, text.length(), textBounds);
        // posx is treated as the center: half the measured width, integer-divided, is subtracted,
        // and posy is the baseline. For example, a width of 101 at posx 200 starts the text at
        // x=150.
        canvas.drawText(text, posx - textBounds.width() / 2, posy, _paint);
    }


    // utillites
    private float getPixelFromDP(int dp) {
        // Standard platform dp-to-pixel conversion; the int and float overloads give the same
        // result for the same value.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,getResources().getDisplayMetrics());
    }

    private float getPixelFromDP(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,getResources().getDisplayMetrics());
    }

    /**
     * Multiplies by density and adds 0.5 without truncating, so the result stays half a pixel
     * above the exact value: 25 at density 3 gives 75.5, and 0 gives 0.5.
     */
    private float getPixelfromTextSizeDP(int dp){
        final float scale = getContext().getResources().getDisplayMetrics().density;
        float pixels = (float) (dp * scale + 0.5f);
        return pixels;
    }
}
