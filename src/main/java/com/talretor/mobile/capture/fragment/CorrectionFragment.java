package com.talretor.mobile.capture.fragment;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talretor.genuineidmobilecore.utils.Point2D;
import com.talretor.mobile.capture.configuration.CaptureSide;
import com.talretor.mobile.capture.controller.GenuineIDActivity;
import com.talretor.mobile.capture.databinding.FragmentCorrectionBinding;
import com.talretor.mobile.capture.view.Correction2View;

/**
 * Shows the side just captured with the document corners found in it and asks whether it is
 * fine. Inspect goes on with the capture, Retry captures the side again.
 */
public class CorrectionFragment extends Fragment {
    public static String TAG = "CorrectionFragment";

    private FragmentCorrectionBinding _binding = null;

    /**
     * The side this screen shows. It is kept here, so that coming back to this screen shows the
     * same side whatever was captured since.
     */
    private CaptureSide _captureSide = CaptureSide.FRONT;

    public void setCaptureSide(CaptureSide captureSide) {
        _captureSide = captureSide;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Inspect and Retry go on from this side.
        ((GenuineIDActivity) getActivity()).setCaptureSide(_captureSide);

        _binding.corView.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final GenuineIDActivity activity = (GenuineIDActivity) getActivity();

        _binding = FragmentCorrectionBinding.inflate(inflater, container, false);
        _binding.correctionLayout.setBackgroundColor(activity.getBackgroundColor());

        Bitmap image = (_captureSide == CaptureSide.FRONT) ? activity.getFrontImage() : activity.getBackImage();

        // The captured image fills the screen width behind the correction view.
        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(image);
        _binding.correctionLayout.addView(imageView, 0, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Image pixels to screen pixels. The correction view centres the frame vertically itself.
        double scale = (double) getResources().getDisplayMetrics().widthPixels / (double) image.getWidth();

        Correction2View corView = _binding.corView;
        corView.mainActivity = activity;
        corView.width = image.getWidth();
        corView.height = image.getHeight();
        corView.dWidth = (int) (image.getWidth() * scale);
        corView.dHeight = (int) (image.getHeight() * scale);

        corView.UL = new Point2D((float) (activity.getULX() * scale), (float) (activity.getULY() * scale));
        corView.UR = new Point2D((float) (activity.getURX() * scale), (float) (activity.getURY() * scale));
        corView.LR = new Point2D((float) (activity.getLRX() * scale), (float) (activity.getLRY() * scale));
        corView.LL = new Point2D((float) (activity.getLLX() * scale), (float) (activity.getLLY() * scale));

        corView.FrameUL = new Point2D(0, 0);
        corView.FrameUR = new Point2D(corView.dWidth, 0);
        corView.FrameLR = new Point2D(corView.dWidth, corView.dHeight);
        corView.FrameLL = new Point2D(0, corView.dHeight);

        corView.setPrimaryColor(activity.getPrimaryColor());
        corView.setFontColor1(activity.getFontColor1());
        corView.setFontColor2(activity.getFontColor2());
        corView.setCorrectionColor(activity.getPrimaryColor());
        corView.setTextFont(activity.getTextFont());

        _binding.tutorialScreen.setVisibility(View.GONE);
        _binding.tutorialOKBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _binding.tutorialScreen.setVisibility(View.GONE);
            }
        });

        activity.renderButton(_binding.inspectBtn);
        activity.renderSecondaryButton(_binding.retryBtn);
        activity.renderButton(_binding.tutorialOKBtn);

        _binding.inspectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Vibrator vib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                vib.vibrate(20);

                ((GenuineIDActivity) getActivity()).switchAfterCorrection();
            }
        });

        // Back to the capture of this side, which is the screen below this one.
        _binding.retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Vibrator vib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                vib.vibrate(20);

                getFragmentManager().popBackStack();
            }
        });

        return _binding.getRoot();
    }
}
