/*
 * Drives the NFC chip-reading screen, using the document number and dates taken from the host
 * GenuineIDActivity. It also runs MRZ recognition again on the bitmap that DocFinder holds, and
 * MRZProcessingDone writes the results back to the activity. During a read, the show* methods move
 * through four steps: access control, personal information, face image and verification. Each
 * step's icon spins while it runs and then becomes a check or a cross. The expected order is
 * showAccessControl, showPersonalInformation, showFaceImage, showVerification, then showEnd,
 * because each step stops the previous icon's spinner and marks it done. A Handler time-out, the
 * activity's canceled, nfcTimedOut and _nfcDone flags, and failCounter decide when the skip or
 * fail dialog appears. Both dialogs continue to face capture or data assembly.
 */
package com.talretor.mobile.capture.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.talretor.genuineidmobilemrz.controller.GenuineIDMRZBase;
import com.talretor.genuineidmobilemrz.mrzreader.MRZProcessor;
import com.talretor.genuineidmobilemrz.mrzreader.MRZRecognitionAsyncTask;
import com.talretor.mobile.capture.R;
import com.talretor.mobile.capture.controller.GenuineIDActivity;
import com.talretor.mobile.capture.helper.FontAwesome;
import com.talretor.mobile.capture.nativecode.DocFinder;
import com.talretor.mobile.capture.view.NFCView;

/**
 * Implements GenuineIDMRZBase so that it can pass itself to MRZRecognitionAsyncTask and receive
 * MRZProcessingDone when recognition finishes.
 */
public class NFCFragment extends Fragment implements GenuineIDMRZBase {
    private static String TAG = "NFCFragment";

    View _view = null;

    /**
     * Copied from the activity once in onCreateView; MRZProcessingDone writes newer values to the
     * activity and the text views, not to these fields.
     */
    String _documentNumber = "";
    String _dateOfBirth = "";
    String _dateOfExpiry = "";

    FrameLayout progressBarHolder = null;

    TextView nfcDN = null;
    TextView nfcDB = null;
    TextView nfcDE = null;

    LinearLayout accessControl = null;
    LinearLayout personalInformation = null;
    LinearLayout faceImage = null;
    LinearLayout verification = null;

    TextView accessControlText = null;
    TextView personalInformationText = null;
    TextView faceImageText = null;

    FontAwesome accessControlIcon = null;
    FontAwesome personalInformationIcon = null;
    FontAwesome faceImageIcon = null;
    FontAwesome verificationIcon = null;

    RelativeLayout nfcCommand = null;
    LinearLayout nfcControl = null;

    NFCView _nfcView = null;
    LinearLayout _nfcInspect = null;
    Button _nfcInspectBtn = null;
    Button _nfcSkipBtn = null;
    VideoView _videoView = null;

    /**
     * Counts error callbacks across all four steps, and onCreateView resets it to 0. With maxFail
     * 3, the first two errors only show a cross; the third and every later one also call
     * handleFail, because the test is failCounter >= maxFail.
     */
    int failCounter = 0;
    int maxFail = 3;

    /**
     * Runs the NFC time-out; a null _handler means no time-out is pending. cancelTimer, onStop and
     * showEnd remove its callbacks and set it back to null.
     */
    Handler _handler = null;
    Runnable _runnable = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        _view = inflater.inflate(R.layout.fragment_nfc, container, false);

        // The OCR font is used for the three MRZ fields and the inspect button.
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OCRAStd.ttf");

        nfcDN = (TextView) _view.findViewById(R.id.nfc_documentnumber);
        nfcDB = (TextView) _view.findViewById(R.id.nfc_dateofbirth);
        nfcDE = (TextView) _view.findViewById(R.id.nfc_dateofexpiry);
        nfcDN.setTypeface(typeface);
        nfcDB.setTypeface(typeface);
        nfcDE.setTypeface(typeface);

        Log.d(TAG, "get mrz data:");
        _documentNumber = ((GenuineIDActivity)getActivity()).getDocumentNumber();
        _dateOfBirth = ((GenuineIDActivity)getActivity()).getDateOfBirth();
        _dateOfExpiry = ((GenuineIDActivity)getActivity()).getDateOfExpiry();

        // The MRZ that the capture found is read again; MRZProcessingDone fills the fields and removes the overlay.
        if (DocFinder.mrzImage != null)
            new MRZRecognitionAsyncTask(this, ((GenuineIDActivity)getActivity()).getApi(), Bitmap.createBitmap(DocFinder.mrzImage,
                    DocFinder.mrzImageWidth, DocFinder.mrzImageHeight, Bitmap.Config.ARGB_8888)).execute();

        accessControl = (LinearLayout) _view.findViewById(R.id.nfc_accesscontrol);
        personalInformation = (LinearLayout) _view.findViewById(R.id.nfc_personalinformation);
        faceImage = (LinearLayout) _view.findViewById(R.id.nfc_faceimage);
        verification = (LinearLayout) _view.findViewById(R.id.nfc_verification);
        nfcCommand = (RelativeLayout) _view.findViewById(R.id.nfc_command);
        nfcControl = (LinearLayout) _view.findViewById(R.id.nfc_control);

        accessControlText = (TextView) _view.findViewById(R.id.nfc_accesscontroltext);
        personalInformationText = (TextView) _view.findViewById(R.id.nfc_personalinformationtext);
        faceImageText = (TextView) _view.findViewById(R.id.nfc_faceimagetext);

        accessControlIcon = (FontAwesome) _view.findViewById(R.id.nfc_accesscontrolicon);
        personalInformationIcon = (FontAwesome) _view.findViewById(R.id.nfc_personalinformationicon);
        faceImageIcon = (FontAwesome) _view.findViewById(R.id.nfc_faceimageicon);
        verificationIcon = (FontAwesome) _view.findViewById(R.id.nfc_verificationicon);

        // Every step label and icon takes the activity's first font color, so the screen follows
        // the activity's theme.
        accessControlText.setTextColor(((GenuineIDActivity) getActivity()).getFontColor1());
        personalInformationText.setTextColor(((GenuineIDActivity) getActivity()).getFontColor1());
        faceImageText.setTextColor(((GenuineIDActivity) getActivity()).getFontColor1());
        accessControlIcon.setTextColor(((GenuineIDActivity) getActivity()).getFontColor1());
        personalInformationIcon.setTextColor(((GenuineIDActivity) getActivity()).getFontColor1());
        faceImageIcon.setTextColor(((GenuineIDActivity) getActivity()).getFontColor1());
        verificationIcon.setTextColor(((GenuineIDActivity) getActivity()).getFontColor1());

        progressBarHolder = (FrameLayout) _view.findViewById(R.id.progressBarHolder);

        // A fade from fully opaque to transparent over 200 ms is attached to the progress overlay,
        // which MRZProcessingDone later hides with GONE.
        AlphaAnimation inAnimation = new AlphaAnimation(1f, 0f);
        inAnimation.setDuration(200);
        progressBarHolder.setAnimation(inAnimation);

        _nfcView = (NFCView) _view.findViewById(R.id.nfcView);

        _nfcView.setPrimaryColor(((GenuineIDActivity) getActivity()).getPrimaryColor());
        _nfcView.setFontColor1(((GenuineIDActivity) getActivity()).getFontColor1());
        _nfcView.setFontColor2(((GenuineIDActivity) getActivity()).getFontColor2());
        _nfcView.setTextFont(((GenuineIDActivity) getActivity()).getSecondaryTextFont());
        _view.setBackgroundColor(((GenuineIDActivity) getActivity()).getBackgroundColor());

        _nfcInspect = (LinearLayout) _view.findViewById(R.id.nfc_inspect);

        // The inspect button takes the same path as the OK buttons of the skip and fail dialogs.
        // showEnd makes it visible after a complete read.
        _nfcInspectBtn = (Button) _view.findViewById(R.id.nfc_inspect_btn);
        _nfcInspectBtn.setTypeface(typeface);
        _nfcInspectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Gives a 20 ms vibration as touch feedback before moving on to the face-capture
                // tutorial or to data assembly, depending on the activity's face-detection
                // setting.
                Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(20);

                if (((GenuineIDActivity) getActivity()).getEnableFaceDetection())
                    ((GenuineIDActivity) getActivity()).switchToFaceCaptureTutorial();
                else
                    ((GenuineIDActivity) getActivity()).assembleData();
            }
        });
        ((GenuineIDActivity) getActivity()).renderButton(_nfcInspectBtn);

        // The time-out starts with each new view, and the fail counter is reset with it, so a
        // recreated view starts a fresh attempt.
        startNFCTimer();

        failCounter = 0;

        _videoView = (VideoView) _view.findViewById(R.id.videoView1);
        // Plays the raw animation resource from this package, and onPrepared sets the player to
        // loop.
        Uri video = Uri.parse("android.resource://" + getActivity().getPackageName()
                + "/" + R.raw.animationpp);
        _videoView.setVideoURI(video);
        _videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });
        _videoView.start();

        return _view;
    }

    /**
     * Clearing canceled lets a later time-out offer skipping; showAccessControl sets it again once
     * a read begins.
     */
    @Override
    public void onResume() {
        super.onResume();

        _nfcView.start();
        ((GenuineIDActivity) getActivity()).setCanceled(false);
    }

    /**
     * Removes every pending callback on the handler, not only the time-out runnable. The null
     * check makes repeated calls do nothing.
     */
    public void cancelTimer() {
        if (_handler != null) {
            _handler.removeCallbacksAndMessages(null);
            _handler = null;
        }
    }

    /**
     * Drops the pending time-out when the fragment stops, so the runnable does not fire and open
     * the skip dialog while the screen is not visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
        if (_handler != null) {
            Log.d(TAG, "removeCallbacksAndMessages()");
            _handler.removeCallbacksAndMessages(null);
            _handler = null;
        }
    }

    /**
     * Only schedules a time-out when the activity allows continuing without NFC; otherwise no
     * handler is created and no skip dialog can come from a time-out.
     */
    private void startNFCTimer() {
        Log.d(TAG, "start nfc timer...");
        if (((GenuineIDActivity) getActivity()).getEnableAllowWithoutNFC()) {
            Log.d(TAG, "runnable: " + _runnable);
            // Offers skipping NFC if reading has not started before the time-out
            _runnable = new Runnable() {
                public void run() {
                    Log.d(TAG, "nfc timer: runnable... " + getActivity());
                    // getActivity is null once the fragment is detached, and the canceled flag is
                    // true once reading has started. In either case the time-out does nothing.
                    if (getActivity() != null) {
                        Log.d(TAG, "" + ((GenuineIDActivity) getActivity()).getCanceled());
                        if (!((GenuineIDActivity) getActivity()).getCanceled()) {
                            Log.d(TAG, "nfc timed out.");

                            if (getActivity() != null)
                                ((GenuineIDActivity) getActivity()).setNfcTimedOut(true);

                            showSkip();
                        }
                    }
                }
            };
            Log.d(TAG, "start nfc handler " + ((GenuineIDActivity) getActivity()).getNfcTimeOut());
            // new Handler() binds to the looper of the calling thread; onCreateView runs on the
            // main thread, so the runnable runs there. getNfcTimeOut is used as the postDelayed
            // delay in milliseconds.
            _handler = new Handler();
            _handler.postDelayed(_runnable, ((GenuineIDActivity) getActivity()).getNfcTimeOut());
        }
    }

    /**
     * Stores the recognised MRZ, the three fields and all four checksum results in the activity,
     * then updates the views inside runOnUiThread, so this callback may arrive on any thread.
     */
    @Override
    public void MRZProcessingDone(final MRZProcessor p) {
        Log.d(TAG, "MRZProcessingDone...");

        ((GenuineIDActivity)getActivity()).setOCRMRZ(p.getMRZ());
        ((GenuineIDActivity)getActivity()).setDocumentNumber(p.getDocumentNumber());
        ((GenuineIDActivity)getActivity()).setDateOfBirth(p.getDateOfBirth());
        ((GenuineIDActivity)getActivity()).setDateOfExpiry(p.getDateOfExpiry());
        ((GenuineIDActivity)getActivity()).setChecksumDocumentNumber(p.getChecksumDocumentNumberResult());
        ((GenuineIDActivity)getActivity()).setChecksumDateOfBirth(p.getChecksumDateOfBirthResult());
        ((GenuineIDActivity)getActivity()).setChecksumDateOfExpiry(p.getChecksumDateOfExpiryResult());
        ((GenuineIDActivity)getActivity()).setChecksumOverall(p.getChecksumOverallResult());

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nfcDN.setText(p.getDocumentNumber());
                nfcDB.setText(p.getDateOfBirth());
                nfcDE.setText(p.getDateOfExpiry());

                progressBarHolder.setVisibility(View.GONE);

                _view.invalidate();

                // If any of the three fields came back empty, reading the chip cannot go ahead. A
                // dialog that cannot be cancelled appears, and its OK button calls backPressed on
                // the activity.
                if (p.getDocumentNumber().equals("") || p.getDateOfBirth().equals("") || p.getDateOfExpiry().equals("")) {
                    AlertDialog alertDialog = new AlertDialog.Builder(
                            getActivity()).create();

                    alertDialog.setTitle(getString(R.string.nfc_alert_caption));

                    alertDialog.setMessage(getString(R.string.nfc_mrz));

                    alertDialog.setCancelable(false);

                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    ((GenuineIDActivity) getActivity()).backPressed();
                                }
                            });

                    // Showing Alert Message
                    alertDialog.show();
                }
            }
        });
    }

    /**
     * Disables NFC and sets _nfcDone before showing the dialog, so reading has stopped whatever
     * the user does next. The dialog cannot be cancelled and has a single OK button.
     */
    public void showSkip() {
        ((GenuineIDActivity)getActivity()).disableNFC();
        ((GenuineIDActivity)getActivity())._nfcDone = true;

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(
                        getActivity()).create();

                alertDialog.setTitle(getString(R.string.nfc_alert_caption));

                alertDialog.setMessage(getString(R.string.nfc_skip));

                alertDialog.setCancelable(false);

                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                if (((GenuineIDActivity) getActivity()).getEnableFaceDetection())
                                    ((GenuineIDActivity) getActivity()).switchToFaceCaptureTutorial();
                                else
                                    ((GenuineIDActivity) getActivity()).assembleData();
                            }
                        });

                // Showing Alert Message
                alertDialog.show();
            }
        });
    }

    /**
     * Works like showSkip but shows the failure message; it is reached through handleFail after
     * repeated read errors.
     */
    public void showFail() {
        ((GenuineIDActivity)getActivity()).disableNFC();
        ((GenuineIDActivity)getActivity())._nfcDone = true;

        Log.d(TAG, "showFail()");
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(
                        getActivity()).create();

                alertDialog.setTitle(getString(R.string.nfc_alert_caption));

                alertDialog.setMessage(getString(R.string.nfc_fail));

                alertDialog.setCancelable(false);

                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                if (((GenuineIDActivity) getActivity()).getEnableFaceDetection())
                                    ((GenuineIDActivity) getActivity()).switchToFaceCaptureTutorial();
                                else
                                    ((GenuineIDActivity) getActivity()).assembleData();
                            }
                        });

                // Showing Alert Message
                alertDialog.show();
            }
        });
    }

    /**
     * Clears the read-error state, restarts the video and shows the command area again in place of
     * the step list, undoing the layout that showAccessControl set. It touches views directly
     * without runOnUiThread, so it must be called on the UI thread.
     */
    public void showStart() {
        _nfcView.setNFCReadError(false);
        _nfcView.invalidate();

        if (_videoView != null)
            _videoView.start();
        if (nfcCommand != null)
            nfcCommand.setVisibility(View.VISIBLE);
        if (nfcControl != null)
            nfcControl.setVisibility(View.GONE);
    }

    /**
     * Sets canceled first, so a time-out runnable that is already running skips showSkip, and then
     * removes the pending time-out. The UI part clears all four icons, hides them, stops their
     * animations and starts the spinner on the first step only.
     */
    public void showAccessControl() {
        Log.d(TAG, "showAccessControl()");

        Log.d(TAG, "cancel timer...");
        if (getActivity() != null)
            ((GenuineIDActivity)getActivity()).setCanceled(true);
        cancelTimer();

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                _nfcView.setNFCHoldStill(true);
                _nfcView.invalidate();

                accessControlIcon.setText(R.string.fa_icon_sync);
                personalInformationIcon.setText("");
                faceImageIcon.setText("");
                verificationIcon.setText("");
                accessControlIcon.setVisibility(View.GONE);
                personalInformationIcon.setVisibility(View.GONE);
                faceImageIcon.setVisibility(View.GONE);
                verificationIcon.setVisibility(View.GONE);

                if (accessControlIcon.getAnimation() != null)
                    accessControlIcon.getAnimation().cancel();
                if (personalInformationIcon.getAnimation() != null)
                    personalInformationIcon.getAnimation().cancel();
                if (faceImageIcon.getAnimation() != null)
                    faceImageIcon.getAnimation().cancel();
                if (verificationIcon.getAnimation() != null)
                    verificationIcon.getAnimation().cancel();

                // Switches from the instruction area to the step list and shows only the access
                // control icon; the later icons appear as their steps begin.
                nfcCommand.setVisibility(View.GONE);
                nfcControl.setVisibility(View.VISIBLE);
                accessControlIcon.setVisibility(View.VISIBLE);

                // The sync icon turns 0 to 360 degrees about its own centre (0.5 relative on each
                // axis) once per 1000 ms and repeats without end until the next step cancels it.
                // The same animation is built for each later step.
                RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setDuration(1000);
                rotate.setFillAfter(true);
                rotate.setRepeatCount(Animation.INFINITE);
                accessControlIcon.setAnimation(rotate);

                accessControl.invalidate();
            }
        });
    }

    /**
     * Stops the access control spinner, marks that step with a check and starts the spinner on the
     * personal information icon.
     */
    public void showPersonalInformation() {
        Log.d(TAG, "showPersonalInformation");
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (accessControlIcon.getAnimation() != null)
                    accessControlIcon.getAnimation().cancel();
                accessControlIcon.setText(R.string.fa_icon_check);
                personalInformationIcon.setText(R.string.fa_icon_sync);
                personalInformationIcon.setVisibility(View.VISIBLE);

                RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setDuration(1000);
                rotate.setFillAfter(true);
                rotate.setRepeatCount(Animation.INFINITE);
                personalInformationIcon.setAnimation(rotate);

                accessControl.invalidate();
                personalInformation.invalidate();
            }
        });
    }

    /**
     * Marks personal information as done and starts the face image spinner, then redraws every
     * step row up to this one.
     */
    public void showFaceImage() {
        Log.d(TAG, "showFaceImage()");
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (personalInformationIcon.getAnimation() != null)
                    personalInformationIcon.getAnimation().cancel();
                personalInformationIcon.setText(R.string.fa_icon_check);
                faceImageIcon.setText(R.string.fa_icon_sync);
                faceImageIcon.setVisibility(View.VISIBLE);

                RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setDuration(1000);
                rotate.setFillAfter(true);
                rotate.setRepeatCount(Animation.INFINITE);
                faceImageIcon.setAnimation(rotate);

                accessControl.invalidate();
                personalInformation.invalidate();
                faceImage.invalidate();
            }
        });
    }

    /**
     * Marks the face image as done and starts the spinner on the last step.
     */
    public void showVerification() {
        Log.d(TAG, "showVerification()");
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (faceImageIcon.getAnimation() != null)
                    faceImageIcon.getAnimation().cancel();
                faceImageIcon.setText(R.string.fa_icon_check);
                verificationIcon.setText(R.string.fa_icon_sync);
                verificationIcon.setVisibility(View.VISIBLE);

                RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setDuration(1000);
                rotate.setFillAfter(true);
                rotate.setRepeatCount(Animation.INFINITE);
                verificationIcon.setAnimation(rotate);

                accessControl.invalidate();
                personalInformation.invalidate();
                faceImage.invalidate();
                verification.invalidate();
            }
        });
    }

    /**
     * Completes the read on the UI thread: it ends the hold-still hint, marks verification as
     * done, shows the inspect button, flags the NFC view as done and drops any pending time-out.
     * Nothing happens if the fragment is already detached.
     */
    public void showEnd() {
        Log.d(TAG, "showEnd()");
        if (getActivity() != null)
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                _nfcView.setNFCHoldStill(false);
                if (verificationIcon.getAnimation() != null)
                    verificationIcon.getAnimation().cancel();
                verificationIcon.setText(R.string.fa_icon_check);

                _nfcInspectBtn.setVisibility(View.VISIBLE);

                accessControl.invalidate();
                personalInformation.invalidate();
                faceImage.invalidate();
                verification.invalidate();

                _nfcView.setNFCDone(true);
                _nfcView.invalidate();

                if (_handler != null) {
                    _handler.removeCallbacksAndMessages(null);
                    _handler = null;
                }
            }
        });
    }

    /**
     * Counts the error before updating the UI, so on the third error handleFail can open the fail
     * dialog. The access control icon then shows a cross, and the two later icons are hidden.
     */
    public void showErrorAccessControl() {
        Log.d(TAG, "showErrorAccessControl()");
        failCounter++;
        Log.d(TAG, "failCounter: " + failCounter);
        if (failCounter >= maxFail)
            handleFail();
        if (getActivity() != null)
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                _nfcView.setNFCReadError(true);
                _nfcView.setNFCHoldStill(false);
                _nfcView.invalidate();

                if (accessControlIcon.getAnimation() != null)
                    accessControlIcon.getAnimation().cancel();
                accessControlIcon.setText(R.string.fa_icon_times);
                personalInformationIcon.setVisibility(View.GONE);
                faceImageIcon.setVisibility(View.GONE);

                accessControl.invalidate();
                personalInformation.invalidate();
                faceImage.invalidate();
            }
        });
    }

    /**
     * Same counting as the access control error. The personal information icon gets the cross and
     * only the face image icon is hidden.
     */
    public void showErrorPersonalInformation() {
        Log.d(TAG, "showErrorPersonalInformation()");
        failCounter++;
        Log.d(TAG, "failCounter: " + failCounter);
        if (failCounter >= maxFail)
            handleFail();
        if (getActivity() != null)
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                _nfcView.setNFCReadError(true);
                _nfcView.setNFCHoldStill(false);
                _nfcView.invalidate();

                if (personalInformationIcon.getAnimation() != null)
                    personalInformationIcon.getAnimation().cancel();
                personalInformationIcon.setText(R.string.fa_icon_times);
                faceImageIcon.setVisibility(View.GONE);

                accessControl.invalidate();
                personalInformation.invalidate();
                faceImage.invalidate();
            }
        });
    }

    /**
     * Counts the error and marks the face image step with a cross; the verification icon is not
     * changed.
     */
    public void showErrorFaceImage() {
        Log.d(TAG, "showErrorFaceImage()");
        failCounter++;
        Log.d(TAG, "failCounter: " + failCounter);
        if (failCounter >= maxFail)
            handleFail();
        if (getActivity() != null)
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                _nfcView.setNFCReadError(true);
                _nfcView.setNFCHoldStill(false);
                _nfcView.invalidate();

                if (faceImageIcon.getAnimation() != null)
                    faceImageIcon.getAnimation().cancel();
                faceImageIcon.setText(R.string.fa_icon_times);

                accessControl.invalidate();
                personalInformation.invalidate();
                faceImage.invalidate();
            }
        });
    }

    /**
     * Counts the error like the other steps but does not set the read-error state on the NFC view.
     * It only ends the hold-still hint and marks verification with a cross.
     */
    public void showErrorVerification() {
        Log.d(TAG, "showErrorVerification()");
        failCounter++;
        Log.d(TAG, "failCounter: " + failCounter);
        if (failCounter >= maxFail)
            handleFail();
        if (getActivity() != null)
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                _nfcView.setNFCHoldStill(false);
                _nfcView.invalidate();

                if (verificationIcon.getAnimation() != null)
                    verificationIcon.getAnimation().cancel();
                verificationIcon.setText(R.string.fa_icon_times);

                accessControl.invalidate();
                personalInformation.invalidate();
                faceImage.invalidate();
                verification.invalidate();
            }
        });
    }

    /**
     * Reached only when failCounter is at least maxFail. It shows the fail dialog only when the
     * activity allows continuing without NFC; otherwise the count has no further effect here.
     */
    private void handleFail() {
        if (getActivity() != null && ((GenuineIDActivity) getActivity()).getEnableAllowWithoutNFC())
            showFail();
    }
}
