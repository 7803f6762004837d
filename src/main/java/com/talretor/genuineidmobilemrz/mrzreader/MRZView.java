/*
 * Draws a camera-overlay mask: a translucent black layer over the whole view with a rectangular
 * window cut out of its left quarter, then an opaque black frame around that window. The geometry
 * is recomputed from the view's current width and height on every draw.
 */
package com.talretor.genuineidmobilemrz.mrzreader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import java.util.List;

public class MRZView extends View {
	private final static String TAG = "MRZView";
	private Paint paint = new Paint();
	private List<Rect> boundingBoxes = null;
	private int x = 0;
	private int y = 0;
	
	private MRZView _that = null;
	
	public MRZView(Context context) {
		super(context);
		// Clears the will-not-draw flag so that onDraw is called for this view.
		setWillNotDraw(false);
		_that = this;
	}
	
	/**
	 * Scales dp by the display density, e.g. 10 dp becomes 20 px at density 2.0.
	 */
	protected float dp2pixel(float dp){
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.getResources().getDisplayMetrics());
	}
	
	public void setBoundingBoxes(List<Rect> rects){
		this.boundingBoxes = rects;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Log.d(TAG, "onDraw()" );
		// Example: an 800x700 view gives quarterX 200 and y_pos 100, so the window spans (20,120)
		// to (180,580).
		int quarterX = this.getWidth()/4;
		int y_pos = this.getHeight()/7;
		Path path = new Path();;
		paint.setColor(Color.BLACK);
		// setColor also sets alpha to 255, so the alpha of 100 (about 39% opacity) has to come
		// after it.
		paint.setAlpha(100);
		paint.setStyle(Paint.Style.FILL);
		// The outer contour reaches 10 px past every edge so the fill covers the borders
		// completely.
		path.moveTo(-10, -10);
		path.lineTo(this.getWidth() + 10,-10);
		path.lineTo(this.getWidth() + 10,this.getHeight() + 10);
		path.lineTo(-10,this.getHeight() + 10);
		path.close();
		// The inner rectangle lies inside the outer one, and with EVEN_ODD fill that doubly
		// covered area is left unpainted, which makes the window.
		path.moveTo(20, y_pos + 20);
		path.lineTo(quarterX - 20, y_pos + 20);
		path.lineTo(quarterX - 20, this.getHeight() - 20 - y_pos );
		path.lineTo(20, this.getHeight() - 20 - y_pos);
		path.close();
		path.setFillType(Path.FillType.EVEN_ODD);
		
		canvas.drawPath(path, paint);
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setAlpha(255);
		// The 20 px stroke is centred on the window edges, so the frame covers 10 px inside and 10
		// px outside the window.
		paint.setStrokeWidth(20f);
		paint.setColor(Color.BLACK);
		
		// rectangle
		Rect rect = new Rect(20, y_pos+20 , quarterX-20, this.getHeight() - 20 - y_pos);
		canvas.drawRect(rect, paint);
	}	
}
