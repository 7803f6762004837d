/*
 * A VideoView that clips its drawing to a rounded rectangle and measures itself to a fixed 941:627
 * aspect ratio. onSizeChanged rebuilds the clip path for each new size, and dispatchDraw applies
 * it. setVideoURI reads the width metadata, but always sets the stored size to 941x627 before
 * passing the URI on. Until setVideoURI runs, both sizes are 0 and onMeasure applies no aspect
 * correction.
 */
package com.talretor.mobile.capture.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.VideoView;

import java.io.IOException;

public class DocVideoView extends VideoView {
    private static String TAG = "DocVideoView";
    private int mVideoWidth, mVideoHeight;
    final Path path = new Path();
    public DocVideoView(Context context) {
        super(context);
        // The view has no size yet, so getWidth() and getHeight() return 0 here; onSizeChanged builds the path.
        path.addRoundRect(new RectF(30,30,this.getWidth(),this.getHeight()), 10, 10, Path.Direction.CW);
    }

    public DocVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        path.reset();
        // The rectangle starts 30px in from the left and top and reaches the right and bottom
        // edges, with corner radii of 10px. A 900x600 view therefore gets a clip of 870x570 px.
        path.addRoundRect(new RectF(30,30,w,h), 10, 10, Path.Direction.CW);
    }

    @Override
    protected void dispatchDraw(Canvas canvas){
        canvas.clipPath(path);
        super.dispatchDraw(canvas);
    }
    @Override
    public void setVideoURI(Uri uri) {
        // The finally block releases the retriever on success and on a parse failure. Other
        // exceptions from setDataSource are passed on after the release.
        MediaMetadataRetriever m = new MediaMetadataRetriever();
        try {
            m.setDataSource(getContext(), uri);
            mVideoWidth = 	Integer.parseInt(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            Integer.parseInt(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (NumberFormatException e) {
            // no width or height metadata: the fixed sizes below are used all the same
        } finally {
            try {
                // release() is declared to throw IOException, and any such exception is ignored
                // here.
                m.release();
            } catch (IOException e) {
            }
        }
        mVideoWidth = 941;
        mVideoHeight = 627;
        super.setVideoURI(uri);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.d(TAG, "onMeasure");
        // getDefaultSize uses the stored video size when the spec is UNSPECIFIED, and the spec's
        // size when it is AT_MOST or EXACTLY.
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        Log.d(TAG, "-> "+width+" "+height);
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            // Comparing cross products checks the two ratios without division. For a 1080x1080
            // spec, 941*1080 > 1080*627, so the height becomes 627*1080/941 = 719 after integer
            // division.
            if ( mVideoWidth * height  > width * mVideoHeight) {
                Log.d(TAG, "image too tall, correcting");
                height = mVideoHeight * width / mVideoWidth;
            } else if ( mVideoWidth * height  < width * mVideoHeight ) {
                Log.d(TAG, "image too wide, correcting");
                width = height * mVideoWidth / mVideoHeight;
            } else {
                Log.d(TAG, "aspect ratio is correct: " +
                        width+"/"+height+"="+
                        mVideoWidth+"/"+mVideoHeight);
            }
        }
        Log.d(TAG, "setting size: " + width + "x" + height);
        setMeasuredDimension(width, height);

    }
}
