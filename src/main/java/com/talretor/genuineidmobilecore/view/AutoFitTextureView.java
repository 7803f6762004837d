/*
 * A TextureView that shrinks its measured size to a requested width:height ratio. setAspectRatio
 * stores the ratio and requests a new layout, and onMeasure then fits the largest box with that
 * ratio inside the space the parent offers.
 */
package com.talretor.genuineidmobilecore.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

public class AutoFitTextureView extends TextureView {
  // texture view that automatically adjusts its aspect ratio

  private int mRatioWidth = 0;
  /**
   * If either ratio field is zero, onMeasure passes the parent's size through unchanged. That
   * includes the initial state.
   */
  private int mRatioHeight = 0;

  public AutoFitTextureView(final Context context) {
    this(context, null);
  }

  public AutoFitTextureView(final Context context, final AttributeSet attributeSet) {
    this(context, attributeSet, 0);
  }

  public AutoFitTextureView(final Context context, final AttributeSet attributeSet, final int defStyle) {
    super(context, attributeSet, defStyle);
  }

  // set aspect
  public void setAspectRatio(final int width, final int height) {
    if (width < 0 || height < 0) {
      throw new IllegalArgumentException("Size cannot be negative.");
    }
    mRatioWidth = width;
    mRatioHeight = height;
    requestLayout();
  }

  // measure view
  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    final int width = View.MeasureSpec.getSize(widthMeasureSpec);
    final int height = View.MeasureSpec.getSize(heightMeasureSpec);
    if (mRatioWidth == 0 || mRatioHeight == 0) {
      setMeasuredDimension(width, height);
    } else {
      // Keeps the full width if the ratio would make the view taller than allowed, otherwise keeps
      // the full height. For example, 1080x1920 with a 4:3 ratio needs 2560 high at full height,
      // so the view measures 1080x810. Integer division truncates.
      if (width < height * mRatioWidth / mRatioHeight) {
        setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
      } else {
        setMeasuredDimension(height * mRatioWidth / mRatioHeight, height);
      }
    }
  }
}
