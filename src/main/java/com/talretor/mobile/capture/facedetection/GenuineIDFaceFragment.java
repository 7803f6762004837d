/*
 * Abstract base for face-capture screens, holding the overlay, video view and skip and abort
 * buttons; all start null for code in this package to assign.
 */
package com.talretor.mobile.capture.facedetection;

import android.widget.Button;

import com.talretor.mobile.capture.view.FaceOverlay;
import com.talretor.mobile.capture.view.FaceVideoView;

public abstract class GenuineIDFaceFragment extends GenuineIDFaceBaseFragment
{
    private static final String TAG = "GenuineIDFacActivity";

    FaceOverlay _faceView = null;
    FaceVideoView _videoView = null;
    Button _skipBtn = null;
    Button _abortBtn = null;
}
