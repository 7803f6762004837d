/*
 * Shows the face image held by the hosting GenuineIDActivity, with a button that opens a dialog.
 * onCreateView inflates the layout, sets the OCR font on the button, wires the dialog, and then
 * draws the activity's face bitmap through a rotation matrix into the image view.
 */
package com.talretor.mobile.capture.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.talretor.mobile.capture.R;
import com.talretor.mobile.capture.controller.GenuineIDActivity;

public class FaceDisplayFragment extends Fragment {

    View _view = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        _view  = inflater.inflate(R.layout.fragment_face_display, container, false);

        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OCRAStd.ttf");

        final ImageView faceImageView;

        final Button insButton;


        faceImageView = (ImageView)_view.findViewById(R.id.faceImageView);
        insButton = (Button)_view.findViewById(R.id.insBtn);

        insButton.setTypeface(font);


        insButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                AlertDialog alert = dialog.create();
                alert.setTitle(getString(R.string.NotCropped_Title));

                alert.setMessage("YOU ARE DONE (TODO)");

                // Because the dialog cannot be cancelled, only the OK button closes it, and OK
                // simply dismisses it.
                alert.setCancelable(false);
                alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {

                        dialog.dismiss();
                    }
                });


                alert.show();

            }
        });


        BitmapFactory.Options options = new BitmapFactory.Options();

        // A null face bitmap fails at getWidth below, so the activity must hold a face image
        // before this view is built.
        Bitmap faceImage = ((GenuineIDActivity)getActivity()).getFaceImage();

        Matrix matrix = new Matrix();
        // At 0 degrees the matrix is the identity, so the drawn bitmap keeps the source width,
        // height and orientation; an angle of 90 would swap width and height.
        float faceImageRotation = 0;
        matrix.postRotate(faceImageRotation);

        faceImageView.setImageBitmap(Bitmap.createBitmap(faceImage, 0, 0, faceImage.getWidth(),faceImage.getHeight(), matrix, true));

        return _view;
    }
}
