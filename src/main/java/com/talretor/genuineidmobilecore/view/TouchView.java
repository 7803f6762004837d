/*
 * Draws stroked-circle feedback over a camera view. Either a circle appears at the tap
 * coordinates, or, while focusing, a centred ring whose radius bounces inward over one second.
 * Callers set the tap position and the tapped, success and nosuccess flags through the setters.
 * onDraw reads them to pick the colour and record when a result was first shown. setIsFocusing is
 * the only call that starts the animation.
 */
package com.talretor.genuineidmobilecore.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.BounceInterpolator;

public class TouchView extends View {
  private static final String TAG = "TouchView";
  private int _backgroundColor = Color.WHITE; // color of the background (not used anymore - for alpha mask)
  private int _primaryColor = Color.WHITE; // primary color of the view (drawn rectangles etc.)
  private int _fontColor = Color.WHITE; // font color
  private String _textFont = ""; // text font
  private Paint paint = new Paint();
  private int x = 0, y = 0;
  private boolean draw = false, tapped = false, success = false, nosuccess = false;
  private boolean _disabled = false;
  private long tapTime = 0;
  private boolean _isFocusing = false;
  /**
   * Reference the animator listener uses to invalidate this view.
   */
  private TouchView _that = null;
  ValueAnimator _circleAnimator = null;
  /**
   * Extra radius added to the focus ring. The animator drives it from a quarter of the base radius
   * down to 0.
   */
  float _radius = dp2pixel(10);

  public TouchView(Context context){
    super(context);
    setWillNotDraw(false);
    _that = this;
  }

  public void setBackgroundColor(int backgroundColor){ this._backgroundColor = backgroundColor; };
  public int getBackgroundColor(){ return this._backgroundColor; };

  public void setPrimaryColor(int primaryColor) { this._primaryColor = primaryColor; }
  public int getPrimaryColor(){ return this._primaryColor; }

  public void setFontColor(int fontColor){ this._fontColor = fontColor; }
  public int getFontColor(){ return this._fontColor; }

  public void setTextFont(String textFont){ this._textFont = textFont; }
  public String getTextFont() { return this._textFont; }

  public int getCoordX(){ return x; }
  public void setCoordX(int x) { this.x = x; }
  public int getCoordY(){ return y; }
  public void setCoordY(int y) { this.y = y; }
  public boolean isDraw() { return draw; }
  public void setDraw(boolean draw) { this.draw = draw; }
  public boolean isTapped() { return tapped; }
  public void setTapped(boolean tapped) { this.tapped = tapped; }
  public boolean isSuccess() { return success; }
  public void setSuccess(boolean success) { this.success = success; }
  public long getTapTime() { return tapTime; }
  public void setTapTime(long tapTime) { this.tapTime = tapTime; }
  public boolean isNosuccess() { return nosuccess; }
  public void setNosuccess(boolean nosuccess) { this.nosuccess = nosuccess; }

  public void setDisabled(boolean disabled){
    this._disabled = disabled;
  }

  public void setIsFocusing(boolean value){
    _isFocusing = value;
    // A disabled view ignores focus starts. Setting false does not invalidate, so the ring stays
    // until the next redraw.
    if (value && !_disabled){
      animateCircle();
    }
  }

  protected float dp2pixel(float dp){
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
  }

  /**
   * Scales the text size linearly from a test measurement. For example, text 200 px wide at size
   * 48 with a desired width of 100 gets size 24. Empty text measures zero width and gives a
   * non-finite size.
   */
  protected static void setTextSizeForWidth(Paint paint, float desiredWidth, String text) {
    // Pick a reasonably large value for the test. Larger values produce
    // more accurate results, but may cause problems with hardware
    // acceleration.
    final float testTextSize = 48f;
    paint.setTextSize(testTextSize);
    Rect bounds = new Rect();
    paint.getTextBounds(text, 0, text.length(), bounds);
    // Calculate the desired size as a proportion of our testTextSize.
    float desiredTextSize = testTextSize * desiredWidth / bounds.width();
    // Set the paint for that size.
    paint.setTextSize(desiredTextSize);
  }

  protected void onDraw(Canvas canvas){
    super.onDraw(canvas);
    // The Paint persists across draws, so if no flag is set it keeps whatever colour and width it
    // last had.
    paint.setStyle(Paint.Style.STROKE);
    if (_disabled) return;
    // Later checks override earlier ones, so nosuccess beats success and success beats tapped.
    if (this.tapped){
      this.paint.setColor(Color.WHITE);
    }
    if (this.success){
      // Records the first frame that shows a result, in nanoTime. It is kept until a caller resets
      // tapTime to 0.
      if (this.tapTime == 0) {
        this.tapTime = System.nanoTime();
      }
      this.paint.setColor(Color.GREEN);
    }
    if (this.nosuccess){
      if (this.tapTime == 0) {
        this.tapTime = System.nanoTime();
      }
      this.paint.setColor(Color.RED);
    }
    if (isDraw()){
      paint.setStrokeWidth(dp2pixel(3));
      // The base radius is width / 6 with integer division, so a 1080 px wide view gives 180.
      canvas.drawCircle(getCoordX(), getCoordY(), (this.getWidth() / 6), paint);
    } else {
      if (_isFocusing){
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(dp2pixel(3));
        // The focus ring is only drawn while no tap circle is being shown.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, (this.getWidth() / 6) + _radius, paint);
      }
    }
  }

  private void animateCircle(){
    // Cancelling first keeps only one animator writing _radius.
    if (_circleAnimator != null){
      _circleAnimator.cancel();
    }
    // Read at call time, so before layout the width is 0 and the animation runs from 0 to 0. For a
    // 1080 px view, size is 180 and the start value is 45.
    int size = (this.getWidth() / 6);
    _circleAnimator = ValueAnimator.ofFloat(size / 4, 0);
    _circleAnimator.setInterpolator(new BounceInterpolator());
    _circleAnimator.setDuration(1000);
    _circleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // Each frame stores the bounced value and redraws, so the ring visibly settles at the base
        // radius.
        float val = (float) valueAnimator.getAnimatedValue();
        _radius = val;
        _that.invalidate();
      }
    });
    _circleAnimator.start();
  }
}
