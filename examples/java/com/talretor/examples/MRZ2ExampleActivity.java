/*
 * Shows a full-size camera preview with a prompt pinned to the bottom, hands the preview to the
 * base activity's MRZ detection, and swaps the prompt for the read MRZ and its time when detection
 * reports back.
 */
package com.talretor.examples;

import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talretor.genuineidmobilemrz.controller.GenuineIDMRZ2Activity;

/**
 * Example subclass of GenuineIDMRZ2Activity: a camera preview and a text line that shows the MRZ
 * once it has been read.
 */
public class MRZ2ExampleActivity extends GenuineIDMRZ2Activity {

    private TextView resultView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        SurfaceView surfaceView = new SurfaceView(this);
        layout.addView(surfaceView);
        resultView = new TextView(this);
        resultView.setText("Hold the MRZ of the document in front of the camera.");
        // Added after the preview, this child draws over it in the FrameLayout, across the bottom
        // edge.
        layout.addView(resultView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(layout);
        setupMRZDetectionView(surfaceView);
    }

    @Override
    public void doAfterMRZDetection(String mrz, double time) {
        // Each detection overwrites the previous text.
        resultView.setText(mrz + "\n(read in " + time + " ms)");
    }
}
