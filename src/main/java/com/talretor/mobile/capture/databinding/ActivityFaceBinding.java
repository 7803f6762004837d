/*
 * Binds the face capture screen: one inflate or bind call finds sixteen views by id and keeps
 * them, with the RelativeLayout root, in seventeen final public fields, so callers reach the
 * buttons, text views, surface view and the tutorial, help and face-lost screens without casts or
 * id lookups. Lookups run in field order, and the first one that returns null ends the search; its
 * id is then turned into a resource name for the thrown error. A root of another type fails with
 * ClassCastException instead.
 */
package com.talretor.mobile.capture.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talretor.mobile.capture.R;

public final class ActivityFaceBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button abortBtn;

  @NonNull
  public final View anchor;

  /**
   * Not looked up by id: it is the root view itself, cast in bind.
   */
  @NonNull
  public final RelativeLayout captureLayout;

  @NonNull
  public final Button faceLostBtn;

  @NonNull
  public final RelativeLayout faceLostScreen;

  @NonNull
  public final TextView faceLostText;

  @NonNull
  public final Button helpBtn;

  @NonNull
  public final ImageView helpImage;

  @NonNull
  public final RelativeLayout helpScreen;

  @NonNull
  public final TextView helpText1;

  @NonNull
  public final TextView helpText2;

  @NonNull
  public final TextView helpText3;

  @NonNull
  public final Button retryBtn;

  @NonNull
  public final SurfaceView surfaceView;

  @NonNull
  public final Button tutorialBtn;

  @NonNull
  public final RelativeLayout tutorialScreen;

  @NonNull
  public final TextView tutorialText;

  /**
   * Private, so every instance comes from bind and every field has passed its null check.
   */
  private ActivityFaceBinding(@NonNull RelativeLayout rootView, @NonNull Button abortBtn,
      @NonNull View anchor, @NonNull RelativeLayout captureLayout, @NonNull Button faceLostBtn,
      @NonNull RelativeLayout faceLostScreen, @NonNull TextView faceLostText,
      @NonNull Button helpBtn, @NonNull ImageView helpImage, @NonNull RelativeLayout helpScreen,
      @NonNull TextView helpText1, @NonNull TextView helpText2, @NonNull TextView helpText3,
      @NonNull Button retryBtn, @NonNull SurfaceView surfaceView, @NonNull Button tutorialBtn,
      @NonNull RelativeLayout tutorialScreen, @NonNull TextView tutorialText) {
    this.rootView = rootView;
    this.abortBtn = abortBtn;
    this.anchor = anchor;
    this.captureLayout = captureLayout;
    this.faceLostBtn = faceLostBtn;
    this.faceLostScreen = faceLostScreen;
    this.faceLostText = faceLostText;
    this.helpBtn = helpBtn;
    this.helpImage = helpImage;
    this.helpScreen = helpScreen;
    this.helpText1 = helpText1;
    this.helpText2 = helpText2;
    this.helpText3 = helpText3;
    this.retryBtn = retryBtn;
    this.surfaceView = surfaceView;
    this.tutorialBtn = tutorialBtn;
    this.tutorialScreen = tutorialScreen;
    this.tutorialText = tutorialText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFaceBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a parent and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFaceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent goes in with attachToRoot false: the inflater can still create matching layout
    // params, while adding the view is done by the branch below.
    View root = inflater.inflate(R.layout.activity_face, parent, false);
    // With true and a null parent, addView is called on null and throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFaceBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error message.
    int id;
    missingId: {
      id = R.id.abortBtn;
      // findChildViewById searches the root's descendants, not the root, and its unchecked generic
      // return means a view of another class throws ClassCastException at this assignment.
      Button abortBtn = ViewBindings.findChildViewById(rootView, id);
      if (abortBtn == null) {
        break missingId;
      }

      // anchor is typed as plain View, so any view class under this id is accepted.
      id = R.id.anchor;
      View anchor = ViewBindings.findChildViewById(rootView, id);
      if (anchor == null) {
        break missingId;
      }

      // The cast sits between lookups: a root that is not a RelativeLayout passes the abortBtn and
      // anchor checks, then throws ClassCastException here.
      RelativeLayout captureLayout = (RelativeLayout) rootView;

      id = R.id.faceLostBtn;
      Button faceLostBtn = ViewBindings.findChildViewById(rootView, id);
      if (faceLostBtn == null) {
        break missingId;
      }

      id = R.id.faceLostScreen;
      RelativeLayout faceLostScreen = ViewBindings.findChildViewById(rootView, id);
      if (faceLostScreen == null) {
        break missingId;
      }

      id = R.id.faceLostText;
      TextView faceLostText = ViewBindings.findChildViewById(rootView, id);
      if (faceLostText == null) {
        break missingId;
      }

      id = R.id.helpBtn;
      Button helpBtn = ViewBindings.findChildViewById(rootView, id);
      if (helpBtn == null) {
        break missingId;
      }

      id = R.id.helpImage;
      ImageView helpImage = ViewBindings.findChildViewById(rootView, id);
      if (helpImage == null) {
        break missingId;
      }

      id = R.id.helpScreen;
      RelativeLayout helpScreen = ViewBindings.findChildViewById(rootView, id);
      if (helpScreen == null) {
        break missingId;
      }

      id = R.id.helpText1;
      TextView helpText1 = ViewBindings.findChildViewById(rootView, id);
      if (helpText1 == null) {
        break missingId;
      }

      id = R.id.helpText2;
      TextView helpText2 = ViewBindings.findChildViewById(rootView, id);
      if (helpText2 == null) {
        break missingId;
      }

      id = R.id.helpText3;
      TextView helpText3 = ViewBindings.findChildViewById(rootView, id);
      if (helpText3 == null) {
        break missingId;
      }

      id = R.id.retryBtn;
      Button retryBtn = ViewBindings.findChildViewById(rootView, id);
      if (retryBtn == null) {
        break missingId;
      }

      id = R.id.surfaceView;
      SurfaceView surfaceView = ViewBindings.findChildViewById(rootView, id);
      if (surfaceView == null) {
        break missingId;
      }

      id = R.id.tutorialBtn;
      Button tutorialBtn = ViewBindings.findChildViewById(rootView, id);
      if (tutorialBtn == null) {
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

      // The root appears twice: once as rootView for getRoot and once as captureLayout.
      return new ActivityFaceBinding((RelativeLayout) rootView, abortBtn, anchor, captureLayout,
          faceLostBtn, faceLostScreen, faceLostText, helpBtn, helpImage, helpScreen, helpText1,
          helpText2, helpText3, retryBtn, surfaceView, tutorialBtn, tutorialScreen, tutorialText);
    }
    // id still holds the value set just before the failed lookup; if helpText2 is absent while
    // helpText1 was found, the reported name ends in id/helpText2.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing view is named; any later missing ones are never checked.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
