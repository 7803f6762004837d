/*
 * Lets the user choose between an ID card and a passport, then configures the hosting
 * GenuineIDActivity and opens the front capture tutorial. Each choice has two controls, an image
 * button and a text button, that run the same steps. Each does a 20 ms vibration, then
 * setDocumentType, setCaptureMethod and setCaptureSide, and only then
 * switchToDocumentCaptureFrontTutorial, so the tutorial starts with the choice already stored. The
 * ID card choice sets TD1 with FRONT_BACK and the passport choice sets TD3 with FRONT_ONLY, both
 * starting on FRONT.
 */
package com.talretor.mobile.capture.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talretor.mobile.capture.R;
import com.talretor.mobile.capture.configuration.CaptureMethod;
import com.talretor.mobile.capture.configuration.CaptureSide;
import com.talretor.mobile.capture.configuration.DocumentType;
import com.talretor.mobile.capture.controller.GenuineIDActivity;

public class DocumentSizeSelectionFragment extends Fragment {

    private static String TAG = "DocumentSizeSelectionFragment";
    DocumentSizeSelectionFragment that;

    View _view = null;

    /**
     * Every click handler checks genuineId, which starts true and is set true again in
     * onCreateView when the host is a GenuineIDActivity.
     */
    boolean genuineId = true;
    boolean ovd = false;

    @Override
    public void onResume() {
        // Calls the activity's initialize on every resume, not only the first, before the user
        // picks again.
        super.onResume();

        ((GenuineIDActivity)getActivity()).initialize();

    }

    /**
     * Same check as in CommandFragment: true when the id resolves to a name, false when
     * getResourceName throws NotFoundException.
     */
    private boolean isResource(Context context, int resourceId) {
        try {
            String resourceName = context.getResources().getResourceName(resourceId);

            if (resourceName != null)
                return true;

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        _view  = inflater.inflate(R.layout.fragment_document_size_selection, container, false);
        that = this;

        _view.setBackgroundColor(((GenuineIDActivity)getActivity()).getBackgroundColor());

        // The OCR font goes only on the two text buttons; the question text gets the configurable
        // font further down.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OCRAStd.ttf");

        final ImageButton passportButton;
        final ImageButton cidButton;
        final TextView questionTextView;
        final Button passportButton2;
        final Button cidButton2;

        cidButton = (ImageButton) _view.findViewById(R.id.idCardBtn);
        passportButton=(ImageButton)_view.findViewById(R.id.passportBtn);
        questionTextView = (TextView)_view.findViewById(R.id.questionTextView);

        cidButton2 = (Button) _view.findViewById(R.id.idCardBtn2);
        passportButton2 = (Button) _view.findViewById(R.id.passportBtn2);

        cidButton2.setTypeface(font);
        passportButton2.setTypeface(font);

        // The image buttons take the configured background colour, which matches the fragment
        // background set above.
        cidButton.setBackgroundColor(((GenuineIDActivity) getActivity()).getBackgroundColor());
        passportButton.setBackgroundColor(((GenuineIDActivity) getActivity()).getBackgroundColor());

        // The activity's passport and ID card images are used only when their ids resolve;
        // otherwise the bundled passport and idcard drawables are shown.
        boolean isPassportImage = isResource(getActivity(), ((GenuineIDActivity)getActivity()).getPassportImage());
        boolean isIDCardImage = isResource(getActivity(), ((GenuineIDActivity)getActivity()).getIDCardImage());

        int image_passport = R.drawable.passport;
        int image_idcard = R.drawable.idcard;
        if(isPassportImage)
            image_passport = ((GenuineIDActivity)getActivity()).getPassportImage();
        if(isIDCardImage)
            image_idcard = ((GenuineIDActivity)getActivity()).getIDCardImage();

        passportButton.setImageResource(image_passport);
        cidButton.setImageResource(image_idcard);

        ((GenuineIDActivity) getActivity()).renderButton(cidButton2);
        ((GenuineIDActivity) getActivity()).renderButton(passportButton2);

        questionTextView.setTextColor(((GenuineIDActivity) getActivity()).getFontColor1());

        // Font loading failures are caught and logged, and questionTextView keeps its current
        // typeface.
        try {
            Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), ((GenuineIDActivity)getActivity()).getTextFont());
            if(tf != null)
                questionTextView.setTypeface(tf);
        }catch(Exception e)
        {
            e.printStackTrace();
        }

        if(getActivity() instanceof GenuineIDActivity)
        {
            genuineId = true;
            ovd = false;
        }

        // The card label joins two strings, so a single button stands for both ID cards and driver
        // licences.
        cidButton2.setText(getString(R.string.idcard)+" / "+getString(R.string.driver_license));

        cidButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // getActivity is read when the click happens; vibrate(long) requires the VIBRATE
                // permission on Android.
                Vibrator vib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                long milliseconds = 20;
                vib.vibrate(milliseconds);

                if(genuineId) {
                     ((GenuineIDActivity) getActivity()).setDocumentType(DocumentType.TD1);
                    ((GenuineIDActivity) getActivity()).setCaptureMethod(CaptureMethod.FRONT_BACK);
                    ((GenuineIDActivity) getActivity()).setCaptureSide(CaptureSide.FRONT);
                    ((GenuineIDActivity)getActivity()).switchToDocumentCaptureFrontTutorial();
                }
            }
        });
        // Repeats cidButton's handler step for step, so a change to one has to be made to the
        // other as well.
        cidButton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                Vibrator vib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                long milliseconds = 20;
                vib.vibrate(milliseconds);

                if(genuineId) {
                    ((GenuineIDActivity) getActivity()).setDocumentType(DocumentType.TD1);
                    ((GenuineIDActivity) getActivity()).setCaptureMethod(CaptureMethod.FRONT_BACK);
                    ((GenuineIDActivity) getActivity()).setCaptureSide(CaptureSide.FRONT);
                    ((GenuineIDActivity)getActivity()).switchToDocumentCaptureFrontTutorial();
                }

            }
        });

        // The passport choice differs from the card choice only in the type TD3 and the method
        // FRONT_ONLY.
        passportButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                Vibrator vib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                long milliseconds = 20;
                vib.vibrate(milliseconds);

                if(genuineId) {
                    ((GenuineIDActivity) getActivity()).setDocumentType(DocumentType.TD3);
                    ((GenuineIDActivity) getActivity()).setCaptureMethod(CaptureMethod.FRONT_ONLY);
                    ((GenuineIDActivity) getActivity()).setCaptureSide(CaptureSide.FRONT);
                    ((GenuineIDActivity)getActivity()).switchToDocumentCaptureFrontTutorial();
                }


            }
        });

        // Repeats passportButton's handler step for step.
        passportButton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                Vibrator vib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                long milliseconds = 20;
                vib.vibrate(milliseconds);

                if(genuineId) {
                    ((GenuineIDActivity) getActivity()).setDocumentType(DocumentType.TD3);
                    ((GenuineIDActivity) getActivity()).setCaptureMethod(CaptureMethod.FRONT_ONLY);
                    ((GenuineIDActivity) getActivity()).setCaptureSide(CaptureSide.FRONT);
                    ((GenuineIDActivity)getActivity()).switchToDocumentCaptureFrontTutorial();
                }

            }
        });

        return _view;
    }
}
