/*
 * Gives typed access to the manual capture view: its root layout, an OK button and a text. The
 * inflate methods create view_manual_capture and pass the root to bind, which also takes a root
 * inflated elsewhere. bind finds the two children by id and throws, naming whichever is missing
 * first.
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

public final class ViewManualCaptureBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout manualCapture;

  @NonNull
  public final Button manualCaptureOk;

  @NonNull
  public final TextView manualCaptureText;

  private ViewManualCaptureBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout manualCapture, @NonNull Button manualCaptureOk,
      @NonNull TextView manualCaptureText) {
    this.rootView = rootView;
    this.manualCapture = manualCapture;
    this.manualCaptureOk = manualCaptureOk;
    this.manualCaptureText = manualCaptureText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewManualCaptureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null when attachToParent is true. The inflater is told not to attach, so it
   * returns the layout root that bind expects.
   */
  @NonNull
  public static ViewManualCaptureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_manual_capture, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewManualCaptureBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id for the error below.
    int id;
    missingId: {
      // manualCapture is the root itself, not a child. A root that is not a RelativeLayout fails
      // here with ClassCastException before either lookup runs.
      RelativeLayout manualCapture = (RelativeLayout) rootView;

      id = R.id.manual_capture_ok;
      Button manualCaptureOk = ViewBindings.findChildViewById(rootView, id);
      if (manualCaptureOk == null) {
        break missingId;
      }

      id = R.id.manual_capture_text;
      TextView manualCaptureText = ViewBindings.findChildViewById(rootView, id);
      if (manualCaptureText == null) {
        break missingId;
      }

      // The second cast repeats the first, so rootView and manualCapture hold the same object.
      return new ViewManualCaptureBinding((RelativeLayout) rootView, manualCapture, manualCaptureOk,
          manualCaptureText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
