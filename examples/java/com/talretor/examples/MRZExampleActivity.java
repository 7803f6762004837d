package com.talretor.examples;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talretor.genuineidmobilemrz.controller.GenuineIDMRZActivity;

/**
 * Example subclass of GenuineIDMRZActivity: a camera preview and a text line that shows what the
 * reader hands back. Without a valid licence of the MRZ engine the reader does not start, so
 * back() closes the screen.
 */
public class MRZExampleActivity extends GenuineIDMRZActivity {

    private TextView resultView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        SurfaceView surfaceView = new SurfaceView(this);
        layout.addView(surfaceView);
        resultView = new TextView(this);
        resultView.setText("Hold the MRZ of the document in front of the camera.");
        layout.addView(resultView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(layout);
        setupMRZDetectionView(surfaceView);
    }

    @Override
    public void back() {
        finish();
    }

    @Override
    public void doAfterMRZDetection(String line1, String line2, String line3, boolean checksumOk, Bitmap bitmap, double processFrameCompleteTime) {
        resultView.setText(line1 + "\n" + line2 + "\n" + line3 + "\nchecksum " + (checksumOk ? "ok" : "wrong")
                + ", " + processFrameCompleteTime + " s");
    }
}
