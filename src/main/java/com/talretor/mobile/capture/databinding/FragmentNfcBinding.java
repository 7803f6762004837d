/*
 * Gives typed access to the views of the fragment_nfc layout, so calling code can reach them
 * without doing its own id lookups. Callers either inflate the layout through one of the inflate
 * methods, which pass the new root on to bind, or hand an already inflated root straight to bind.
 * bind checks each required child in a fixed order and builds the binding only when all of them
 * are found. The first absent child ends the call with an exception naming its resource. The root
 * view is stored twice, as the private root and as the public correctionLayout.
 */
package com.talretor.mobile.capture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talretor.mobile.capture.R;
import com.talretor.mobile.capture.helper.FontAwesome;
import com.talretor.mobile.capture.view.NFCView;

/**
 * The constructor is private, so bind is the only way to get an instance, and every field is
 * final, tying one binding to the one view tree it was built from.
 */
public final class FragmentNfcBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Not found by id: bind assigns the root view itself here, so this field and getRoot return the
   * same RelativeLayout.
   */
  @NonNull
  public final RelativeLayout correctionLayout;

  @NonNull
  public final LinearLayout nfcAccesscontrol;

  @NonNull
  public final FontAwesome nfcAccesscontrolicon;

  @NonNull
  public final TextView nfcAccesscontroltext;

  @NonNull
  public final RelativeLayout nfcCommand;

  @NonNull
  public final LinearLayout nfcControl;

  @NonNull
  public final TextView nfcDateofbirth;

  @NonNull
  public final TextView nfcDateofexpiry;

  @NonNull
  public final TextView nfcDocumentnumber;

  @NonNull
  public final LinearLayout nfcFaceimage;

  @NonNull
  public final FontAwesome nfcFaceimageicon;

  @NonNull
  public final TextView nfcFaceimagetext;

  @NonNull
  public final LinearLayout nfcInspect;

  @NonNull
  public final Button nfcInspectBtn;

  @NonNull
  public final LinearLayout nfcPersonalinformation;

  @NonNull
  public final FontAwesome nfcPersonalinformationicon;

  @NonNull
  public final TextView nfcPersonalinformationtext;

  @NonNull
  public final Button nfcSkipBtn;

  @NonNull
  public final LinearLayout nfcVerification;

  @NonNull
  public final FontAwesome nfcVerificationicon;

  @NonNull
  public final TextView nfcVerificationtext;

  /**
   * Like the FontAwesome fields, this uses a project view class. The lookup in bind is generic, so
   * a child that carries this id but is of another class fails with a ClassCastException at the
   * assignment instead of being reported as missing.
   */
  @NonNull
  public final NFCView nfcView;

  @NonNull
  public final FrameLayout progressBarHolder;

  @NonNull
  public final VideoView videoView1;

  /**
   * Only bind calls this, and only after every lookup returned a non-null view, which is what
   * makes the NonNull marks on the fields hold.
   */
  private FragmentNfcBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout correctionLayout, @NonNull LinearLayout nfcAccesscontrol,
      @NonNull FontAwesome nfcAccesscontrolicon, @NonNull TextView nfcAccesscontroltext,
      @NonNull RelativeLayout nfcCommand, @NonNull LinearLayout nfcControl,
      @NonNull TextView nfcDateofbirth, @NonNull TextView nfcDateofexpiry,
      @NonNull TextView nfcDocumentnumber, @NonNull LinearLayout nfcFaceimage,
      @NonNull FontAwesome nfcFaceimageicon, @NonNull TextView nfcFaceimagetext,
      @NonNull LinearLayout nfcInspect, @NonNull Button nfcInspectBtn,
      @NonNull LinearLayout nfcPersonalinformation,
      @NonNull FontAwesome nfcPersonalinformationicon,
      @NonNull TextView nfcPersonalinformationtext, @NonNull Button nfcSkipBtn,
      @NonNull LinearLayout nfcVerification, @NonNull FontAwesome nfcVerificationicon,
      @NonNull TextView nfcVerificationtext, @NonNull NFCView nfcView,
      @NonNull FrameLayout progressBarHolder, @NonNull VideoView videoView1) {
    this.rootView = rootView;
    this.correctionLayout = correctionLayout;
    this.nfcAccesscontrol = nfcAccesscontrol;
    this.nfcAccesscontrolicon = nfcAccesscontrolicon;
    this.nfcAccesscontroltext = nfcAccesscontroltext;
    this.nfcCommand = nfcCommand;
    this.nfcControl = nfcControl;
    this.nfcDateofbirth = nfcDateofbirth;
    this.nfcDateofexpiry = nfcDateofexpiry;
    this.nfcDocumentnumber = nfcDocumentnumber;
    this.nfcFaceimage = nfcFaceimage;
    this.nfcFaceimageicon = nfcFaceimageicon;
    this.nfcFaceimagetext = nfcFaceimagetext;
    this.nfcInspect = nfcInspect;
    this.nfcInspectBtn = nfcInspectBtn;
    this.nfcPersonalinformation = nfcPersonalinformation;
    this.nfcPersonalinformationicon = nfcPersonalinformationicon;
    this.nfcPersonalinformationtext = nfcPersonalinformationtext;
    this.nfcSkipBtn = nfcSkipBtn;
    this.nfcVerification = nfcVerification;
    this.nfcVerificationicon = nfcVerificationicon;
    this.nfcVerificationtext = nfcVerificationtext;
    this.nfcView = nfcView;
    this.progressBarHolder = progressBarHolder;
    this.videoView1 = videoView1;
  }

  /**
   * Narrows the return type declared by ViewBinding to RelativeLayout, matching the cast bind
   * applies to the root.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root gets no layout params from a container, and the caller must add it to
   * a hierarchy itself.
   */
  @NonNull
  public static FragmentNfcBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, since it is used directly for addView.
   */
  @NonNull
  public static FragmentNfcBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false even when the caller wants the view attached. The parent still
    // supplies layout params, and the inflater then returns the layout's own root rather than the
    // parent, which is the view bind needs.
    View root = inflater.inflate(R.layout.fragment_nfc, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in the order written and stop at the first absent id, so when several views are
   * missing only the earliest in this list is reported.
   */
  @NonNull
  public static FragmentNfcBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id for the error below.
    int id;
    // id is set before each lookup, so a break leaves it on the view that failed. For example, if
    // nfc_control is absent, the checks stop there with id equal to R.id.nfc_control, and
    // nfc_dateofbirth and every later view are never searched.
    missingId: {
      // Casts the root before any child lookup; a root that is not a RelativeLayout throws
      // ClassCastException here instead of the missing-view error.
      RelativeLayout correctionLayout = (RelativeLayout) rootView;

      id = R.id.nfc_accesscontrol;
      LinearLayout nfcAccesscontrol = ViewBindings.findChildViewById(rootView, id);
      if (nfcAccesscontrol == null) {
        break missingId;
      }

      id = R.id.nfc_accesscontrolicon;
      FontAwesome nfcAccesscontrolicon = ViewBindings.findChildViewById(rootView, id);
      if (nfcAccesscontrolicon == null) {
        break missingId;
      }

      id = R.id.nfc_accesscontroltext;
      TextView nfcAccesscontroltext = ViewBindings.findChildViewById(rootView, id);
      if (nfcAccesscontroltext == null) {
        break missingId;
      }

      id = R.id.nfc_command;
      RelativeLayout nfcCommand = ViewBindings.findChildViewById(rootView, id);
      if (nfcCommand == null) {
        break missingId;
      }

      id = R.id.nfc_control;
      LinearLayout nfcControl = ViewBindings.findChildViewById(rootView, id);
      if (nfcControl == null) {
        break missingId;
      }

      id = R.id.nfc_dateofbirth;
      TextView nfcDateofbirth = ViewBindings.findChildViewById(rootView, id);
      if (nfcDateofbirth == null) {
        break missingId;
      }

      id = R.id.nfc_dateofexpiry;
      TextView nfcDateofexpiry = ViewBindings.findChildViewById(rootView, id);
      if (nfcDateofexpiry == null) {
        break missingId;
      }

      id = R.id.nfc_documentnumber;
      TextView nfcDocumentnumber = ViewBindings.findChildViewById(rootView, id);
      if (nfcDocumentnumber == null) {
        break missingId;
      }

      id = R.id.nfc_faceimage;
      LinearLayout nfcFaceimage = ViewBindings.findChildViewById(rootView, id);
      if (nfcFaceimage == null) {
        break missingId;
      }

      id = R.id.nfc_faceimageicon;
      FontAwesome nfcFaceimageicon = ViewBindings.findChildViewById(rootView, id);
      if (nfcFaceimageicon == null) {
        break missingId;
      }

      id = R.id.nfc_faceimagetext;
      TextView nfcFaceimagetext = ViewBindings.findChildViewById(rootView, id);
      if (nfcFaceimagetext == null) {
        break missingId;
      }

      id = R.id.nfc_inspect;
      LinearLayout nfcInspect = ViewBindings.findChildViewById(rootView, id);
      if (nfcInspect == null) {
        break missingId;
      }

      id = R.id.nfc_inspect_btn;
      Button nfcInspectBtn = ViewBindings.findChildViewById(rootView, id);
      if (nfcInspectBtn == null) {
        break missingId;
      }

      id = R.id.nfc_personalinformation;
      LinearLayout nfcPersonalinformation = ViewBindings.findChildViewById(rootView, id);
      if (nfcPersonalinformation == null) {
        break missingId;
      }

      id = R.id.nfc_personalinformationicon;
      FontAwesome nfcPersonalinformationicon = ViewBindings.findChildViewById(rootView, id);
      if (nfcPersonalinformationicon == null) {
        break missingId;
      }

      id = R.id.nfc_personalinformationtext;
      TextView nfcPersonalinformationtext = ViewBindings.findChildViewById(rootView, id);
      if (nfcPersonalinformationtext == null) {
        break missingId;
      }

      id = R.id.nfc_skip_btn;
      Button nfcSkipBtn = ViewBindings.findChildViewById(rootView, id);
      if (nfcSkipBtn == null) {
        break missingId;
      }

      id = R.id.nfc_verification;
      LinearLayout nfcVerification = ViewBindings.findChildViewById(rootView, id);
      if (nfcVerification == null) {
        break missingId;
      }

      id = R.id.nfc_verificationicon;
      FontAwesome nfcVerificationicon = ViewBindings.findChildViewById(rootView, id);
      if (nfcVerificationicon == null) {
        break missingId;
      }

      id = R.id.nfc_verificationtext;
      TextView nfcVerificationtext = ViewBindings.findChildViewById(rootView, id);
      if (nfcVerificationtext == null) {
        break missingId;
      }

      id = R.id.nfcView;
      NFCView nfcView = ViewBindings.findChildViewById(rootView, id);
      if (nfcView == null) {
        break missingId;
      }

      id = R.id.progressBarHolder;
      FrameLayout progressBarHolder = ViewBindings.findChildViewById(rootView, id);
      if (progressBarHolder == null) {
        break missingId;
      }

      id = R.id.videoView1;
      VideoView videoView1 = ViewBindings.findChildViewById(rootView, id);
      if (videoView1 == null) {
        break missingId;
      }

      // The root is cast again for the private field; it is the same object already held in
      // correctionLayout.
      return new FragmentNfcBinding((RelativeLayout) rootView, correctionLayout, nfcAccesscontrol,
          nfcAccesscontrolicon, nfcAccesscontroltext, nfcCommand, nfcControl, nfcDateofbirth,
          nfcDateofexpiry, nfcDocumentnumber, nfcFaceimage, nfcFaceimageicon, nfcFaceimagetext,
          nfcInspect, nfcInspectBtn, nfcPersonalinformation, nfcPersonalinformationicon,
          nfcPersonalinformationtext, nfcSkipBtn, nfcVerification, nfcVerificationicon,
          nfcVerificationtext, nfcView, progressBarHolder, videoView1);
    }
    // getResourceName turns the numeric id into its full resource name, so the message identifies
    // the view as it is named in the layout rather than by number.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException, so a caller that wants to survive an incomplete layout
    // must catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
