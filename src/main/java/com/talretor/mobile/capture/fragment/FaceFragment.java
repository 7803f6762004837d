/*
 * Takes the finished face detection result, stores the bitmap and its encoded string on the
 * hosting GenuineIDActivity, then calls assembleData; both setters run first so that assembling
 * sees the face.
 */
package com.talretor.mobile.capture.fragment;

import android.graphics.Bitmap;

import com.talretor.mobile.capture.controller.GenuineIDActivity;
import com.talretor.mobile.capture.facedetection.GenuineIDFaceFragment;

public class FaceFragment extends GenuineIDFaceFragment {

    @Override
    public void doOnAbort() {
        super.doOnAbort();
    }


    @Override
    public void OnFaceDetectionDone(Bitmap faceBitmap, String encodedFaceBitmap) {

        ((GenuineIDActivity)getActivity()).setFaceImage(faceBitmap);
        ((GenuineIDActivity)getActivity()).setEncodedFaceImage(encodedFaceBitmap);

        ((GenuineIDActivity)getActivity()).assembleData();
    }

}
