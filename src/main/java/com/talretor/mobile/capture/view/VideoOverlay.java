/*
 * Draws a translucent mask over the whole view, leaving open a four-sided window whose corners
 * come from the public coordinate fields, and then outlines that window. startState picks white or
 * black for the mask and the outline. When startState is false, a dark rounded box holding a
 * centred string resource is also drawn at a quarter of the view height. Neither the corner fields
 * nor setStartState trigger a redraw, so a change appears on the next draw pass.
 */
package com.talretor.mobile.capture.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;

import com.talretor.genuineidmobilecore.view.TouchView;
import com.talretor.mobile.capture.R;

public class VideoOverlay extends TouchView {
    private Paint _paint;
    /**
     * These are corner positions in view pixels. onDraw takes the window width from ur_X minus
     * ul_X and its height from ll_Y minus ul_Y, so while all of them are 0 the window collapses to
     * a point.
     */
    public int ul_X = 0;
    public int ul_Y = 0;
    public int ur_X = 0;
    public int ur_Y = 0;
    public int ll_X = 0;
    public int ll_Y = 0;
    public int lr_X = 0;
    public int lr_Y = 0;
    /**
     * Extra inset applied to every window corner; it starts at 0 and nothing in this class changes
     * it.
     */
    float _radius = 0;
    VideoOverlay _that = null;

    private int _startColor = Color.WHITE;
    private int _endColor = Color.BLACK;

    private boolean startState = true;

    public boolean getStartState() {
        return startState;
    }

    public void setStartState(boolean state) {
        startState = state;
    }

    public VideoOverlay(Context context) {
        super(context);

        // Clearing the will-not-draw flag makes the framework call onDraw for this view.
        this.setWillNotDraw(false);

        _that = this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A fresh paint each pass means no settings left by drawText carry into the next frame.
        _paint = new Paint();
        Path path = new Path();

        int color = _startColor;
        if (!startState) color = _endColor;

        _paint.setColor(color);
        // setAlpha must follow setColor, which replaces the alpha with the colour's own; 100 of
        // 255 leaves the mask about 39 percent opaque.
        _paint.setAlpha(100);
        _paint.setStyle(Paint.Style.FILL);
        _paint.setStrokeWidth(getPixelFromDP(1));

        // The window is inset by one-thirtieth of each span on top of _radius; for example, ul_X
        // 100 and ur_X 400 give 10 pixels on each side.
        float rectWPlus = (ur_X-ul_X)/30.0f;
        float rectHPlus = (ll_Y-ul_Y)/30.0f;

        // Full-view rectangle with the inner frame cut out by the even-odd fill
        path.moveTo(-10,-10);
        // The outer rectangle overhangs each edge by 10 pixels so the fill reaches the borders.
        path.lineTo(-10,getHeight()+10);
        path.lineTo(getWidth()+10, getHeight()+10);
        path.lineTo(getWidth()+10, -10);
        path.close();

        path.moveTo(ul_X+_radius+rectWPlus, ul_Y+_radius+rectHPlus);
        path.lineTo(ll_X+_radius+rectWPlus, ll_Y-_radius-rectHPlus);
        path.lineTo(lr_X-_radius-rectWPlus, lr_Y-_radius-rectHPlus);
        path.lineTo(ur_X-_radius-rectWPlus, ur_Y+_radius+rectHPlus);
        path.close();

        path.setFillType(Path.FillType.EVEN_ODD);
        canvas.drawPath(path, _paint);

        _paint.setStyle(Paint.Style.STROKE);
        _paint.setStrokeWidth(getPixelFromDP(3));

        _paint.setStrokeWidth(getPixelFromDP(6));
        _paint.setColor(color);
        _paint.setAlpha(210);

        // Only the ul and lr corners are used here, so the outline stays axis-aligned even when
        // the filled window is not a rectangle.
        canvas.drawRect(ul_X+_radius+rectWPlus, ul_Y+_radius+rectHPlus, lr_X-_radius-rectWPlus, lr_Y-_radius-rectHPlus, _paint);

        if (!startState) {
            _paint.setStyle(Paint.Style.FILL);
            _paint.setColor(Color.parseColor("#000000"));
            _paint.setStrokeWidth(getPixelFromDP(4));
            _paint.setAlpha(210);

            // The box spans the width less 64 dp on each side and is 100 dp tall, centred at a
            // quarter of the view height.
            canvas.drawRoundRect(
                    getPixelFromDP(64),
                    (float) (getHeight()*0.25 - getPixelFromDP(50)),
                    getWidth() - getPixelFromDP(64),
                    (float) (getHeight()*0.25 + getPixelFromDP(50)),
                    getPixelFromDP(16), getPixelFromDP(16), _paint);

            float centerX1 = getWidth()*0.5f;
            float centerY1 = getHeight()*0.25f;

            _paint.setStrokeWidth(getPixelFromDP(1));
            // The baseline sits half the text size below the box centre, so the single line
            // appears roughly centred.
            drawText(centerX1, centerY1 + getPixelfromTextSizeDP(8),getPixelfromTextSizeDP(16),
                    getResources().getString(R.string.videocapture_toptext_1), getFontColor(), 255,canvas,_paint);
        }
    }

    /**
     * Scales by density and adds half a pixel without rounding; for example, 16 at density 2 gives
     * 32.5.
     */
    private float getPixelfromTextSizeDP(int dp) {
        return dp * getContext().getResources().getDisplayMetrics().density + 0.5f;
    }

    /**
     * Draws text centred on centerX, with the baseline at centerY. The shared paint's alpha is
     * restored afterwards, but its color, typeface, style and size are left changed.
     */
    private void drawText(float centerX,float centerY,float textSize,String text, int color,int fontAlpha,Canvas canvas,Paint _paint){
        _paint.setColor(color);
        try {
            if(getTextFont() != ""){
                Typeface typefaceBold = Typeface.createFromAsset(getResources().getAssets(), getTextFont());
                if(typefaceBold != null && text != "") {
                    _paint.setTypeface(typefaceBold);
                }}
        } catch (Exception e) {
            e.printStackTrace();
        }
        int old = _paint.getAlpha();
        _paint.setAlpha(fontAlpha);
        _paint.setTextSize(textSize);
        _paint.setStyle(Paint.Style.FILL_AND_STROKE);
        _paint.setStrokeWidth(getPixelFromDP(1));
        Rect bounds = new Rect();
        _paint.getTextBounds(text, 0, text.length(), bounds);
        canvas.drawText(text, centerX-bounds.width()/2, centerY, _paint);
        _paint.setAlpha(old);
    }

    private float getPixelFromDP(int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
