/*
 * Shows a single instruction screen for the document side to capture, then moves to the matching
 * capture tutorial after a delay or on a tap. setDocumentType and setCaptureSide must be called
 * before the view is created, because onCreateView picks the image and text from them and
 * goToNextFragment picks the next screen from them. Timers posted on _handler and the click
 * listeners on the image and text all go through the goneNext flag, so only the first of them to
 * fire advances. onStart clears the flag each time the fragment is shown again.
 */
package com.talretor.mobile.capture.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talretor.mobile.capture.R;
import com.talretor.mobile.capture.configuration.CaptureSide;
import com.talretor.mobile.capture.configuration.DocumentType;
import com.talretor.mobile.capture.controller.GenuineIDActivity;

public class CommandFragment extends Fragment {
    public static String TAG = "CommandFragment";
    Handler _handler;
    View _view = null;
    /**
     * Shared by every instance; at 4000 ms the instruction stays up for four seconds unless it is
     * tapped.
     */
    public static Long delay = (long)4000;
    /**
     * Set by whichever timer or tap advances first, and reset to false in onStart.
     */
    public boolean goneNext = false;
    /**
     * With these defaults, an unconfigured fragment shows the ID card front image and the front
     * text.
     */
    private DocumentType _documentType = DocumentType.TD1;
    private CaptureSide _captureSide = CaptureSide.FRONT;

    public void setDocumentType(DocumentType documentType)
    {
        _documentType = documentType;
    }

    public void setCaptureSide(CaptureSide captureSide)
    {
        _captureSide = captureSide;
    }

    public void onStart() {
        super.onStart();
        Log.d(TAG, "OnStart() " + goneNext);
        goneNext = false;
    }

    public void onStop() {
        super.onStop();
        Log.d(TAG, "OnStop()");
        // Clears the timers of onCreateView and onResume, which share the handler.
        _handler.removeMessages(0);
    }

    public void onResume(){
        super.onResume();
        // Each resume starts a fresh timer on the handler of onCreateView, so onStop clears it with
        // the first one. A timer that fires after another has advanced is stopped by goneNext.
        if (_handler == null)
            _handler = new Handler();
        _handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if(!goneNext)
                {
                    goneNext = true;
                    goToNextFragment();
                }
            }
        }, delay);
    }

    /**
     * Returns true when the id resolves to a resource name; an id that names no resource throws
     * NotFoundException and yields false, and the caller then keeps its bundled drawable.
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

        _view = inflater.inflate(R.layout.fragment_command, container, false);
        _view.setBackgroundColor(((GenuineIDActivity) getActivity()).getBackgroundColor());
        final ImageView imageView = (ImageView)_view.findViewById(R.id.commandImageView);
        final TextView textView = (TextView)_view.findViewById(R.id.commandTextView);

        try {
            // A missing or unreadable font asset throws here and is only logged, so the text keeps
            // its default typeface.
            Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), ((GenuineIDActivity)getActivity()).getTextFont());
            if(tf != null)
                textView.setTypeface(tf);
        }catch(Exception e) {
            e.printStackTrace();
        }
        textView.setTextColor(((GenuineIDActivity)getActivity()).getFontColor1());



        Bundle b = getActivity().getIntent().getExtras();

        // Each custom image id from the activity replaces the bundled command drawable below only
        // if it resolves.
        boolean isPassportFrontImage = isResource(getActivity(), ((GenuineIDActivity)getActivity()).getPassportFrontImage());
        boolean isIDCardFrontImage = isResource(getActivity(), ((GenuineIDActivity)getActivity()).getIDCardFrontImage());
        boolean isIDCardBackImage = isResource(getActivity(), ((GenuineIDActivity)getActivity()).getIDCardBackImage());

        int image_front_passport = R.drawable.command_front_passport;
        int image_front_idcard = R.drawable.command_front_idcard;
        int image_back_idcard = R.drawable.command_back_idcard;

        if(isPassportFrontImage)
            image_front_passport = ((GenuineIDActivity)getActivity()).getPassportFrontImage();
        if(isIDCardFrontImage)
            image_front_idcard = ((GenuineIDActivity)getActivity()).getIDCardFrontImage();
        if(isIDCardBackImage)
            image_back_idcard = ((GenuineIDActivity)getActivity()).getIDCardBackImage();

        // A TD1 side other than FRONT or BACK, or a type other than TD1 or TD3, leaves the image
        // and text from the layout.
        if(_documentType == DocumentType.TD1) {

            if(_captureSide == CaptureSide.FRONT) {
                imageView.setImageResource(image_front_idcard);
                textView.setText(R.string.command_front);
            }
            else if(_captureSide == CaptureSide.BACK) {
                imageView.setImageResource(image_back_idcard);
                textView.setText(R.string.command_back);
            }
        } else if(_documentType == DocumentType.TD3) {
            imageView.setImageResource(image_front_passport);
            textView.setText(R.string.command_datapage);
        }

        // At the default delay this runner fires about four seconds after the view is built.
        _handler = new Handler();
        _handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if(!goneNext)
                {
                    goneNext = true;
                    goToNextFragment();
                }
            }
        }, delay);

        // Tapping either the text or the image advances at once, without waiting for the delay.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!goneNext)
                {
                    goneNext = true;
                    goToNextFragment();
                }
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!goneNext)
                {
                    goneNext = true;
                    goToNextFragment();
                }
            }
        });



        return _view;
    }

    /**
     * Does nothing once the fragment is detached, because getActivity then returns null, so a late
     * timer cannot navigate. TD3 goes to the front tutorial whatever the capture side.
     */
    private void goToNextFragment()
    {
        if(getActivity() != null)
        {
            if(_documentType == DocumentType.TD1) {
                if(_captureSide == CaptureSide.FRONT) {
                    ((GenuineIDActivity) getActivity()).switchToDocumentCaptureFrontTutorial();
                }
                else if(_captureSide == CaptureSide.BACK){
                    ((GenuineIDActivity) getActivity()).switchToDocumentCaptureBackTutorial();
                }
            }
            else if(_documentType == DocumentType.TD3) {
                ((GenuineIDActivity) getActivity()).switchToDocumentCaptureFrontTutorial();
            }
        }
    }
}
