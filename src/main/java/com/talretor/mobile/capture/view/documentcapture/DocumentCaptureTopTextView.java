/*
 * Draws a bold, centred title a quarter of the way down the view, chosen from the document type
 * and capture side. The TD1 front, TD3 front and TD1 back combinations each have a string
 * resource, and every other combination draws nothing. The title's x position is shifted by
 * variableTextSize2. Two value animators can drive the shared fields: each one cancels its own
 * earlier run, writes its field on every frame and invalidates the view. Setters only store
 * values, so changes show on the next draw.
 */
package com.talretor.mobile.capture.view.documentcapture;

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
import com.talretor.mobile.capture.configuration.CaptureSide;
import com.talretor.mobile.capture.configuration.DocumentType;

public class DocumentCaptureTopTextView extends View {
    private static final String TAG = "DocumentCaptureTopTextView";

    private int _primaryColor = Color.WHITE;
    private int _fontColor2 = Color.WHITE;

    private String _textFont = "";

    private Paint _paint;

    private DocumentType _documentType = DocumentType.TD1;
    private CaptureSide _page = CaptureSide.FRONT;

    public void setPrimaryColor(int primaryColor) {
        _primaryColor = primaryColor;
    }

    public void setFontColor2(int fontColor2) {
        _fontColor2 = fontColor2;
    }

    public void setTextFont(String textFont) {
        _textFont = textFont;
    }

    public void setDocumentType(DocumentType documentType) {
        _documentType = documentType;
    }

    public void setCaptureSide(CaptureSide page) {
        _page = page;
    }

    /**
     * Before animateText runs, variableTextSize2 is -2 scaled by density plus half a pixel; at
     * density 2 that is -3.5 pixels, shifting the title left.
     */
    float variableTextSize1 = getPixelfromTextSizeDP(0);
    float variableTextSize2 = getPixelfromTextSizeDP(-2);
    float variableTextSize3 = getPixelfromTextSizeDP(0);

    /**
     * Starts at 0 and is cast to int when onDraw sets it as the paint alpha.
     */
    float _blueAlpha = 0;
    float _rHeight = getPixelFromDP(50);

    ValueAnimator _blueAlphaAnimator = null;
    ValueAnimator _textAnimator = null;

    int _textSize = 30;

    /**
     * Lets the anonymous listeners call invalidate on the view, since this inside them refers to
     * the listener.
     */
    private DocumentCaptureTopTextView _that = this;

    public DocumentCaptureTopTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize();
    }

    public DocumentCaptureTopTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    public DocumentCaptureTopTextView(Context context) {
        super(context);

        initialize();
    }

    private void initialize() {
        _paint = new Paint();
        _paint.setAntiAlias(true);
        _paint.setDither(true);
        _paint.setTextSize(20);
        _paint.setColor(Color.GREEN);
        _paint.setStyle(Paint.Style.FILL);
    }

    private void animateBlueAlpha() {
        // Cancelling the previous animator keeps two runs from writing _blueAlpha at once.
        if (_blueAlphaAnimator != null) {
            _blueAlphaAnimator.cancel();
        }

        // Start and end are both 150 dp in pixels, truncated to int, so every update over the
        // one-second run writes that same value to _blueAlpha.
        _blueAlphaAnimator = ValueAnimator.ofFloat((int) getPixelFromDP(150), (int) getPixelFromDP(150));
        _blueAlphaAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        _blueAlphaAnimator.setDuration(1000);
        _blueAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator updatedAnimation) {
                float animatedValue = (float) updatedAnimation.getAnimatedValue();

                _blueAlpha = animatedValue;
                _that.invalidate();
            }
        });
        _blueAlphaAnimator.start();
    }

    private void animateText() {
        if (_textAnimator != null) {
            _textAnimator.cancel();
        }

        // Runs from 20 down to 0 converted size units over one second on an ease-in-out curve.
        _textAnimator = ValueAnimator.ofFloat(getPixelfromTextSizeDP(20), getPixelfromTextSizeDP(0));
        _textAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        _textAnimator.setDuration(1000);
        _textAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator updatedAnimation) {
                float animatedValue = (float) updatedAnimation.getAnimatedValue();

                variableTextSize1 = animatedValue;
                // The other two fields are 1.3 and 1.6 times the animated value. At density 2,
                // variableTextSize2 falls from 52.65 to 0.65 pixels, sliding the title left into
                // place.
                variableTextSize2 = variableTextSize1 + 0.3f * variableTextSize1;
                variableTextSize3 = variableTextSize1 + 0.6f * variableTextSize1;
                _that.invalidate();
            }
        });
        _textAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float centerX1 = getWidth() / 2.0f;
        // Extra lines of the title stack below this baseline.
        float centerY1 = getHeight() / 4.0f;

        _paint.setColor(_primaryColor);
        _paint.setAlpha((int) _blueAlpha);
        _paint.setStyle(Paint.Style.STROKE);

        if (_documentType == DocumentType.TD1 && _page == CaptureSide.FRONT) {
            drawText(centerX1 + variableTextSize2, centerY1, getPixelfromTextSizeDP(_textSize), getResources().getString(R.string.takephoto_front_title), _primaryColor, canvas);
        } else if (_documentType == DocumentType.TD3 && _page == CaptureSide.FRONT) {
            drawText(centerX1 + variableTextSize2, centerY1, getPixelfromTextSizeDP(_textSize), getResources().getString(R.string.takephoto_passport_title), _primaryColor, canvas);
        } else if (_documentType == DocumentType.TD1 && _page == CaptureSide.BACK) {
            drawText(centerX1 + variableTextSize2, centerY1, getPixelfromTextSizeDP(_textSize), getResources().getString(R.string.takephoto_back_title), _primaryColor, canvas);
        }
    }

    private void drawText(float centerX1, float centerY1, float textSize, String msg, int color, Canvas canvas) {
        _paint.setColor(color);
        String[] lines  = msg.split("\n");
        for(int i=0; i<lines.length; i++) {
            String text = lines[i];
            // Every line is drawn in bold default type, whichever title was chosen.
            _paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            _paint.setTextSize(textSize);
            _paint.setStyle(Paint.Style.FILL_AND_STROKE);
            // With FILL_AND_STROKE, a half-dp stroke thickens the glyphs slightly.
            _paint.setStrokeWidth(getPixelFromDP(0.5f));
            Rect bounds = new Rect();
            _paint.getTextBounds(text, 0, text.length(), bounds);
            // Half the measured width is subtracted to centre each line. Text size 30 at density 2
            // converts to 60.5 pixels, so lines sit 72.6 pixels apart.
            canvas.drawText(text, centerX1-bounds.width()/2, centerY1 + i * getPixelfromTextSizeDP(_textSize) *1.2f, _paint);
        }
    }

    private float getPixelFromDP(int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * The float overload is needed for fractional values such as 0.5 dp.
     */
    private float getPixelFromDP(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public void start() {
    }

    /**
     * Density-scaled value plus an unrounded half pixel; 0 still yields 0.5, which is where
     * animateText ends.
     */
    private float getPixelfromTextSizeDP(int dp) {
        return dp * getContext().getResources().getDisplayMetrics().density + 0.5f;
    }
}
