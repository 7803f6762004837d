/*
 * Holds typed references to the final capture screen's root layout and its photo button. The
 * inflate methods always inflate without attaching, add the root to the parent only when asked,
 * then hand it to bind, which checks that the button exists and otherwise throws with the view's
 * resource name.
 */
package com.talretor.mobile.capture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talretor.mobile.capture.R;

public final class ActivityCaptureFinalBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Same object as rootView; bind casts the root instead of looking it up.
   */
  @NonNull
  public final RelativeLayout masterLayout;

  @NonNull
  public final Button takePhotoBtn;

  private ActivityCaptureFinalBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout masterLayout, @NonNull Button takePhotoBtn) {
    this.rootView = rootView;
    this.masterLayout = masterLayout;
    this.takePhotoBtn = takePhotoBtn;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCaptureFinalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCaptureFinalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false still lets the inflater build layout params for it, while
    // attaching is left to the step below.
    View root = inflater.inflate(R.layout.activity_capture_final, parent, false);
    // A true flag with a null parent throws NullPointerException here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCaptureFinalBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error message.
    int id;
    missingId: {
      RelativeLayout masterLayout = (RelativeLayout) rootView;

      id = R.id.takePhotoBtn;
      // findChildViewById searches below the root, so the root itself never matches this id.
      Button takePhotoBtn = ViewBindings.findChildViewById(rootView, id);
      if (takePhotoBtn == null) {
        break missingId;
      }

      return new ActivityCaptureFinalBinding((RelativeLayout) rootView, masterLayout, takePhotoBtn);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
