/*
 * Gives typed access to the views of the tutorial_image_holder layout: left and right chevron
 * buttons, an image with an overlay, a video with its button, layout and text, a footer text and a
 * weight text. The inflate methods create the layout and hand its root to bind, which also accepts
 * a root inflated elsewhere. Each of the ten public views is found as a child by id. bind builds
 * the binding only when all ten are present, and otherwise throws naming the first one missing.
 */
package com.talretor.mobile.capture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talretor.mobile.capture.R;

/**
 * The private constructor leaves bind as the only source of instances, so each non-null field has
 * passed a lookup in bind.
 */
public final class TutorialImageHolderBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Paired with chevronRight. Both are required, so a layout without either navigation button
   * cannot be bound here.
   */
  @NonNull
  public final Button chevronLeft;

  @NonNull
  public final Button chevronRight;

  @NonNull
  public final TextView tutorialFooterText;

  @NonNull
  public final ImageView tutorialImage;

  @NonNull
  public final ImageView tutorialOverlay;

  @NonNull
  public final VideoView tutorialVideo;

  @NonNull
  public final Button tutorialVideoBtn;

  @NonNull
  public final LinearLayout tutorialVideoLayout;

  @NonNull
  public final TextView tutorialVideoText;

  @NonNull
  public final TextView tutorialWeight;

  private TutorialImageHolderBinding(@NonNull RelativeLayout rootView,
      @NonNull Button chevronLeft, @NonNull Button chevronRight,
      @NonNull TextView tutorialFooterText, @NonNull ImageView tutorialImage,
      @NonNull ImageView tutorialOverlay, @NonNull VideoView tutorialVideo,
      @NonNull Button tutorialVideoBtn, @NonNull LinearLayout tutorialVideoLayout,
      @NonNull TextView tutorialVideoText, @NonNull TextView tutorialWeight) {
    this.rootView = rootView;
    this.chevronLeft = chevronLeft;
    this.chevronRight = chevronRight;
    this.tutorialFooterText = tutorialFooterText;
    this.tutorialImage = tutorialImage;
    this.tutorialOverlay = tutorialOverlay;
    this.tutorialVideo = tutorialVideo;
    this.tutorialVideoBtn = tutorialVideoBtn;
    this.tutorialVideoLayout = tutorialVideoLayout;
    this.tutorialVideoText = tutorialVideoText;
    this.tutorialWeight = tutorialWeight;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TutorialImageHolderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent set to true needs a non-null parent. The inflater is told not to attach, so it
   * returns the layout root for bind, and the parent is joined afterward with addView.
   */
  @NonNull
  public static TutorialImageHolderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.tutorial_image_holder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TutorialImageHolderBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id for the error below.
    int id;
    // The ten checks run top to bottom and stop at the first gap. For example, with chevron_right
    // absent, id is left at R.id.chevron_right and the eight later views are never searched.
    missingId: {
      id = R.id.chevron_left;
      Button chevronLeft = ViewBindings.findChildViewById(rootView, id);
      if (chevronLeft == null) {
        break missingId;
      }

      id = R.id.chevron_right;
      Button chevronRight = ViewBindings.findChildViewById(rootView, id);
      if (chevronRight == null) {
        break missingId;
      }

      id = R.id.tutorial_footer_text;
      TextView tutorialFooterText = ViewBindings.findChildViewById(rootView, id);
      if (tutorialFooterText == null) {
        break missingId;
      }

      id = R.id.tutorial_image;
      ImageView tutorialImage = ViewBindings.findChildViewById(rootView, id);
      if (tutorialImage == null) {
        break missingId;
      }

      id = R.id.tutorial_overlay;
      ImageView tutorialOverlay = ViewBindings.findChildViewById(rootView, id);
      if (tutorialOverlay == null) {
        break missingId;
      }

      id = R.id.tutorial_video;
      VideoView tutorialVideo = ViewBindings.findChildViewById(rootView, id);
      if (tutorialVideo == null) {
        break missingId;
      }

      id = R.id.tutorial_video_btn;
      Button tutorialVideoBtn = ViewBindings.findChildViewById(rootView, id);
      if (tutorialVideoBtn == null) {
        break missingId;
      }

      id = R.id.tutorial_video_layout;
      LinearLayout tutorialVideoLayout = ViewBindings.findChildViewById(rootView, id);
      if (tutorialVideoLayout == null) {
        break missingId;
      }

      id = R.id.tutorial_video_text;
      TextView tutorialVideoText = ViewBindings.findChildViewById(rootView, id);
      if (tutorialVideoText == null) {
        break missingId;
      }

      id = R.id.tutorial_weight;
      TextView tutorialWeight = ViewBindings.findChildViewById(rootView, id);
      if (tutorialWeight == null) {
        break missingId;
      }

      // The RelativeLayout cast happens only after all lookups pass, so a missing child is
      // reported before a wrong root type shows up as a ClassCastException.
      return new TutorialImageHolderBinding((RelativeLayout) rootView, chevronLeft, chevronRight,
          tutorialFooterText, tutorialImage, tutorialOverlay, tutorialVideo, tutorialVideoBtn,
          tutorialVideoLayout, tutorialVideoText, tutorialWeight);
    }
    // getResourceName gives the full resource name for id, which makes the message point at the
    // entry declared in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
