/*
 * A TextureView that, once given a width-to-height ratio, measures itself to the largest size with
 * that ratio that fits the space its parent offers.
 */
package zalvofen.genuineid.Controller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

public class AutoFitTextureView extends TextureView {

    /**
     * A 0 on either side means no ratio is set, and the view takes the full offered size.
     */
    private int mRatioWidth = 0;
    private int mRatioHeight = 0;
    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAspectRatio(int width, int height){
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }else {
            mRatioWidth = width;
            mRatioHeight = height;
            requestLayout();
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        if (0 != mRatioWidth && 0 != mRatioHeight) {
            // Example with ratio 4:3 in 1080 by 1920: 1080 is less than 1920*4/3 = 2560, so the
            // width stays 1080 and the height becomes 1080*3/4 = 810.
            if (width < height * mRatioWidth / mRatioHeight) {
                setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
            } else {
                setMeasuredDimension(height * mRatioWidth / mRatioHeight, height);
            }
        }else{
            setMeasuredDimension(width, height);
        }
    }

}
