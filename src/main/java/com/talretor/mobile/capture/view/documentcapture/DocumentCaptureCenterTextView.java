/*
 * Draws an instruction message, centred horizontally, with its first baseline at the midpoint
 * between ul_Y and ll_Y. The hold-still flag picks between two string resources and switches the
 * type from regular to bold. The setters only store values and do not call invalidate, so a change
 * shows on the next draw.
 */
package com.talretor.mobile.capture.view.documentcapture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.talretor.mobile.capture.R;

public class DocumentCaptureCenterTextView extends View {
    private static final String TAG = "DocumentCaptureCenterTextView";

    private int _primaryColor = Color.WHITE;
    private int _fontColor2 = Color.WHITE;

    private String _textFont = "";

    private Paint _paint;

    private boolean _holdStill = false;
    
    public void setPrimaryColor(int primaryColor) {
        _primaryColor = primaryColor;
    }

    public void setFontColor2(int fontColor2) {
        _fontColor2 = fontColor2;
    }

    public void setTextFont(String textFont) {
        _textFont = textFont;
    }

    public void setHoldStill(boolean holdStill) {
        _holdStill = holdStill;
    }

    /**
     * Vertical band in view pixels; for example, ul_Y 200 and ll_Y 600 put the first baseline at
     * 400.
     */
    public int ul_Y = 0;
    public int ll_Y = 0;

    /**
     * Field initialisers run after the View constructor, so the context is available.
     * variableTextSize2 is added to the centre x, which is -5.5 pixels at density 3 and nudges the
     * text left.
     */
    float variableTextSize1 = getPixelfromTextSizeDP(0);
    float variableTextSize2 = getPixelfromTextSizeDP(-2);
    float variableTextSize3 = getPixelfromTextSizeDP(0);

    /**
     * Text size in units that getPixelfromTextSizeDP converts on each draw; it also sets the line
     * spacing.
     */
    int _textSize = 29;

    private DocumentCaptureCenterTextView _that = this;

    public DocumentCaptureCenterTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize();
    }

    public DocumentCaptureCenterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    public DocumentCaptureCenterTextView(Context context) {
        super(context);

        initialize();
    }

    /**
     * Every constructor calls this. The green colour and the size 20 are overwritten by drawText
     * before any text is drawn.
     */
    private void initialize() {
        _paint = new Paint();
        _paint.setAntiAlias(true);
        _paint.setDither(true);
        _paint.setTextSize(20);
        _paint.setColor(Color.GREEN);
        _paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float centerX1 = getWidth() / 2.0f;
        float centerY1 = ul_Y + (ll_Y - ul_Y) / 2.0f;

        _paint.setColor(_primaryColor);
        _paint.setStyle(Paint.Style.STROKE);

        if (_holdStill) {
            drawText(centerX1 + variableTextSize2, centerY1, getPixelfromTextSizeDP(_textSize), getResources().getString(R.string.documentcapture_centertext_2), _primaryColor, true, canvas);
        } else {
            drawText(centerX1 + variableTextSize2, centerY1, getPixelfromTextSizeDP(_textSize), getResources().getString(R.string.documentcapture_centertext_1), _primaryColor, false, canvas);
        }
    }

    private void drawText(float centerX1, float centerY1, float textSize, String msg, int color, boolean bold, Canvas canvas) {
        _paint.setColor(color);
        // Lines split on newline stack downward from the first baseline, so a multi-line message
        // extends below the centre instead of being centred as a block.
        String[] lines  = msg.split("\n");
        for(int i=0; i<lines.length; i++) {
            String text = lines[i];
            if(bold) {
                _paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            } else {
                _paint.setTypeface(Typeface.DEFAULT);
            }
            _paint.setTextSize(textSize);
            _paint.setStyle(Paint.Style.FILL_AND_STROKE);
            // With FILL_AND_STROKE, a half-dp stroke thickens each glyph slightly.
            _paint.setStrokeWidth(getPixelFromDP(0.5f));
            Rect bounds = new Rect();
            _paint.getTextBounds(text, 0, text.length(), bounds);
            // Spacing is 1.2 times the converted _textSize; for example, 29 at density 2 gives
            // 58.5 pixels, so lines sit 70.2 pixels apart.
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
     * Density-scaled size plus half a pixel without rounding; a negative input such as -2 gives a
     * negative result.
     */
    private float getPixelfromTextSizeDP(int dp) {
        return dp * getContext().getResources().getDisplayMetrics().density + 0.5f;
    }
}
