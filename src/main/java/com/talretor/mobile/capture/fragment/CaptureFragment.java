/*
 * Receives the result of a document capture, hands it to the hosting GenuineIDActivity, then moves
 * the flow on to the correction step. onCreateView inflates the capture layout into mView and
 * calls setView, and onCreate keeps the screen on while this fragment is in use. doAfterRectFound
 * picks the front or back slots from getCaptureSide and stores the cropped bitmap as both the
 * working and the original image, along with the flash image. It then rounds the four corner
 * points for the activity and only afterwards calls switchToCorrection, so the correction step
 * finds every value already set.
 */
package com.talretor.mobile.capture.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.talretor.genuineidmobilecore.R;
import com.talretor.genuineidmobilecore.utils.Point2D;
import com.talretor.mobile.capture.configuration.CaptureSide;
import com.talretor.mobile.capture.controller.GenuineIDActivity;

public class CaptureFragment extends GenuineIDFragment {
    public static String TAG = "CaptureFragment";

    @Override
    public void back() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Log.d(TAG,"onCreateView()");
        mView = inflater.inflate(R.layout.activity_capture_fragment, container, false);
        Log.d(TAG, "" + mView);

        setView();

        return mView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is set on the activity's window, so it covers the whole activity and not just
        // this fragment's view.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The corners arrive in clockwise order from top left, and each one is stored under the
     * matching UL, UR, LR or LL setter pair.
     */
    protected void doAfterRectFound(Point2D topLeft, Point2D topRight, Point2D bottomRight, Point2D bottomLeft, Bitmap croppedBitmap, int widthPx, int heightPx, Bitmap flashImage)
    {
        // Any side other than FRONT, BACK included, fills the back slots.
        if(getCaptureSide() == CaptureSide.FRONT)
        {
            ((GenuineIDActivity) getActivity()).setFrontImage(croppedBitmap);
            ((GenuineIDActivity) getActivity()).setFrontOriginalImage(croppedBitmap);
            ((GenuineIDActivity) getActivity()).setFrontFlashImage(flashImage);
        }
        else
        {
            ((GenuineIDActivity) getActivity()).setBackImage(croppedBitmap);
            ((GenuineIDActivity) getActivity()).setBackOriginalImage(croppedBitmap);
            ((GenuineIDActivity) getActivity()).setBackFlashImage(flashImage);

        }


        // Corners are logged unrounded, while the setters below get Math.round values, so a corner
        // at (12.5, 40.4) is stored as 13 and 40.
        Log.d(TAG, topLeft.x() + ", " + topLeft.y());
        Log.d(TAG, topRight.x() + ", " + topRight.y());
        Log.d(TAG, bottomRight.x() + ", " + bottomRight.y());
        Log.d(TAG, bottomLeft.x() + ", " + bottomLeft.y());

        ((GenuineIDActivity) getActivity()).setULX(Math.round(topLeft.x()));
        ((GenuineIDActivity) getActivity()).setULY(Math.round(topLeft.y()));

        ((GenuineIDActivity) getActivity()).setURX(Math.round(topRight.x()));
        ((GenuineIDActivity) getActivity()).setURY(Math.round(topRight.y()));

        ((GenuineIDActivity) getActivity()).setLRX(Math.round(bottomRight.x()));
        ((GenuineIDActivity) getActivity()).setLRY(Math.round(bottomRight.y()));

        ((GenuineIDActivity) getActivity()).setLLX(Math.round(bottomLeft.x()));
        ((GenuineIDActivity) getActivity()).setLLY(Math.round(bottomLeft.y()));

        ((GenuineIDActivity) getActivity()).switchToCorrection();
    }
}
