/*
 * A VideoView that clips its drawing to a rounded rectangle and measures itself as a square.
 * onSizeChanged rebuilds the clip path for each new size, and dispatchDraw applies it. setVideoURI
 * reads the width metadata but always sets the stored size to 1080x1080 before passing the URI on,
 * so onMeasure keeps a 1:1 ratio. Before that call, both sizes are 0 and the measured size is not
 * corrected.
 */
package com.talretor.mobile.capture.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;
import android.widget.VideoView;

import java.io.IOException;

public class FaceVideoView extends VideoView {
    private static String TAG = "FaceVideoView";
    private int mVideoWidth, mVideoHeight;
    final Path path = new Path();

    public FaceVideoView(Context context) {
        super(context);
        // The view has no size yet, so this path is empty in effect until onSizeChanged rebuilds
        // it.
        path.addRoundRect(new RectF(30,30,this.getWidth(),this.getHeight()), 10, 10, Path.Direction.CW);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        path.reset();
        // The clip starts 30px in from the left and top and reaches the right and bottom edges,
        // with corner radii of 10px.
        path.addRoundRect(new RectF(30,30,w,h), 10, 10, Path.Direction.CW);
    }

    @Override
    protected void dispatchDraw(Canvas canvas){
        canvas.clipPath(path);
        super.dispatchDraw(canvas);
    }
    @Override
    public void setVideoURI(Uri uri) {
        // The retriever is released in the finally block whether parsing succeeds or throws
        // NumberFormatException.
        MediaMetadataRetriever m = new MediaMetadataRetriever();
        try {
            m.setDataSource(getContext(), uri);
            mVideoWidth = 	Integer.parseInt(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            Integer.parseInt(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (NumberFormatException e) {
            // no width or height metadata: the fixed sizes below are used all the same
        } finally {
            try {
                m.release();
            } catch (IOException e) {
            }
        }
        // A square size makes onMeasure shrink the larger side of the spec down to the smaller
        // one.
        mVideoWidth = 1080;
        mVideoHeight = 1080;
        super.setVideoURI(uri);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.d(TAG, "onMeasure");
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        Log.d(TAG, "-> "+width+" "+height);
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            // For a 720x1280 spec, 1080*1280 > 720*1080, so the height becomes 720.
            if ( mVideoWidth * height  > width * mVideoHeight) {
                Log.d(TAG, "image too tall, correcting");
                height = mVideoHeight * width / mVideoWidth;
            } else if ( mVideoWidth * height  < width * mVideoHeight ) {
                Log.d(TAG, "image too wide, correcting");
                // For a 1000x600 spec, 1080*600 < 1000*1080, so the width becomes 600.
                width = height * mVideoWidth / mVideoHeight;
            } else {
                Log.d(TAG, "aspect ratio is correct: " +
                        width+"/"+height+"="+
                        mVideoWidth+"/"+mVideoHeight);
            }
        }
        Log.d(TAG, "setting size: " + width + "x" + height);
        // onMeasure must call setMeasuredDimension before it returns, or View throws an
        // IllegalStateException.
        setMeasuredDimension(width, height);
    }
}
