/*
 * A debug overlay that prints the latest sharpness, light value and focusing state as three lines
 * of text. The setters only store the values and do not invalidate, so the text changes only when
 * something else triggers a redraw.
 */
package com.talretor.genuineidmobilecore.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class SharpnessOverlayView extends View {
  private static final String TAG = "SharpnessOverlayView";
  Paint paint = null;
  private double _sharpnessValue = 0;
  private boolean _isFocusing = false;
  private double _lightValue = 0;
  public boolean isProcessing = false;

  public SharpnessOverlayView(Context context){
    super(context);
    // A plain View skips onDraw by default, so drawing has to be enabled here.
    setWillNotDraw(false);
  }

  public void setSharpnessValue(double sharpnessValue){
    _sharpnessValue = sharpnessValue;
  }

  public void setIsFocusing(boolean value){
    _isFocusing = value;
  }

  public void setLightValue(double lightValue){
    _lightValue = lightValue;
  }

  @Override
  protected void onDraw(Canvas canvas){
    super.onDraw(canvas);
    // A new Paint is built on every draw, so the field only ever holds the last one.
    paint = new Paint();
    
    paint.setColor(Color.GREEN);
    paint.setAlpha(100);
    paint.setTextSize(80);
    canvas.drawText("sharpness: " + _sharpnessValue, 20, 80, paint);
    canvas.drawText("light value: " + _lightValue, 20, 160, paint);
    if (_isFocusing){
      // setColor also replaces the alpha, so the third line is drawn opaque while the first two
      // use alpha 100.
      paint.setColor(Color.RED);
    } else {
      paint.setColor(Color.GREEN);
    }
    canvas.drawText("isFocusing: " + _isFocusing, 20, 240, paint);
  }
}
