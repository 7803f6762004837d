/*
 * Binds the correction screen: a RelativeLayout root with a Correction2View, two buttons, and a
 * tutorial area made of a screen layout, OK button, title, text and a DocVideoView. bind finds
 * eight views by id in field order, uses the root itself as correctionLayout, and throws naming
 * the first id that is absent; inflate builds the layout detached, attaches it to a parent only
 * when asked, then binds.
 */
package com.talretor.mobile.capture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talretor.mobile.capture.R;
import com.talretor.mobile.capture.view.Correction2View;
import com.talretor.mobile.capture.view.DocVideoView;

public final class FragmentCorrectionBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed as the project's own view class, so the layout must declare that class, or a subclass,
   * under this id.
   */
  @NonNull
  public final Correction2View corView;

  /**
   * The root itself, set in bind without a lookup.
   */
  @NonNull
  public final RelativeLayout correctionLayout;

  @NonNull
  public final Button inspectBtn;

  @NonNull
  public final Button retryBtn;

  @NonNull
  public final Button tutorialOKBtn;

  @NonNull
  public final RelativeLayout tutorialScreen;

  @NonNull
  public final TextView tutorialText;

  @NonNull
  public final TextView tutorialTitle;

  @NonNull
  public final DocVideoView tutorialVideo;

  /**
   * Private, so instances come only from bind with every view already checked for null.
   */
  private FragmentCorrectionBinding(@NonNull RelativeLayout rootView,
      @NonNull Correction2View corView, @NonNull RelativeLayout correctionLayout,
      @NonNull Button inspectBtn, @NonNull Button retryBtn, @NonNull Button tutorialOKBtn,
      @NonNull RelativeLayout tutorialScreen, @NonNull TextView tutorialText,
      @NonNull TextView tutorialTitle, @NonNull DocVideoView tutorialVideo) {
    this.rootView = rootView;
    this.corView = corView;
    this.correctionLayout = correctionLayout;
    this.inspectBtn = inspectBtn;
    this.retryBtn = retryBtn;
    this.tutorialOKBtn = tutorialOKBtn;
    this.tutorialScreen = tutorialScreen;
    this.tutorialText = tutorialText;
    this.tutorialTitle = tutorialTitle;
    this.tutorialVideo = tutorialVideo;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCorrectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCorrectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching happens below, and a null parent with
    // attachToParent true throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_correction, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCorrectionBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error message.
    int id;
    missingId: {
      id = R.id.corView;
      // findChildViewById returns an unchecked generic type, so a view of another class under this
      // id throws ClassCastException at this assignment, not the missing-view error.
      Correction2View corView = ViewBindings.findChildViewById(rootView, id);
      if (corView == null) {
        break missingId;
      }

      // The root is cast after corView is found; a root that is not a RelativeLayout throws
      // ClassCastException here.
      RelativeLayout correctionLayout = (RelativeLayout) rootView;

      id = R.id.inspectBtn;
      Button inspectBtn = ViewBindings.findChildViewById(rootView, id);
      if (inspectBtn == null) {
        break missingId;
      }

      id = R.id.retryBtn;
      Button retryBtn = ViewBindings.findChildViewById(rootView, id);
      if (retryBtn == null) {
        break missingId;
      }

      id = R.id.tutorialOKBtn;
      Button tutorialOKBtn = ViewBindings.findChildViewById(rootView, id);
      if (tutorialOKBtn == null) {
        break missingId;
      }

      id = R.id.tutorialScreen;
      RelativeLayout tutorialScreen = ViewBindings.findChildViewById(rootView, id);
      if (tutorialScreen == null) {
        break missingId;
      }

      id = R.id.tutorialText;
      TextView tutorialText = ViewBindings.findChildViewById(rootView, id);
      if (tutorialText == null) {
        break missingId;
      }

      id = R.id.tutorialTitle;
      TextView tutorialTitle = ViewBindings.findChildViewById(rootView, id);
      if (tutorialTitle == null) {
        break missingId;
      }

      id = R.id.tutorialVideo;
      // Last lookup: reaching the return means all eight views were found.
      DocVideoView tutorialVideo = ViewBindings.findChildViewById(rootView, id);
      if (tutorialVideo == null) {
        break missingId;
      }

      return new FragmentCorrectionBinding((RelativeLayout) rootView, corView, correctionLayout,
          inspectBtn, retryBtn, tutorialOKBtn, tutorialScreen, tutorialText, tutorialTitle,
          tutorialVideo);
    }
    // id holds the value set just before the failed lookup; with retryBtn absent, the name ends in
    // id/retryBtn and no later view is checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
