/*
 * Binds a face display layout: a RelativeLayout root, also kept as container2, with an image view
 * and a button found by id. bind throws naming the first missing id, checking the image before the
 * button; inflate creates the layout detached, attaches it only when asked and then binds.
 */
package com.talretor.mobile.capture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talretor.mobile.capture.R;

public final class FragmentFaceDisplayBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The root itself, cast in bind rather than looked up.
   */
  @NonNull
  public final RelativeLayout container2;

  @NonNull
  public final ImageView faceImageView;

  @NonNull
  public final Button insBtn;

  private FragmentFaceDisplayBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout container2, @NonNull ImageView faceImageView, @NonNull Button insBtn) {
    this.rootView = rootView;
    this.container2 = container2;
    this.faceImageView = faceImageView;
    this.insBtn = insBtn;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFaceDisplayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFaceDisplayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false lets it supply layout params; with attachToParent true a null
    // parent throws NullPointerException below.
    View root = inflater.inflate(R.layout.fragment_face_display, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFaceDisplayBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error message.
    int id;
    missingId: {
      // The cast comes first, so a root of another type throws ClassCastException before either
      // lookup.
      RelativeLayout container2 = (RelativeLayout) rootView;

      id = R.id.faceImageView;
      // Searches the root's descendants; a view of another class under this id throws
      // ClassCastException at the assignment.
      ImageView faceImageView = ViewBindings.findChildViewById(rootView, id);
      if (faceImageView == null) {
        break missingId;
      }

      id = R.id.insBtn;
      Button insBtn = ViewBindings.findChildViewById(rootView, id);
      if (insBtn == null) {
        break missingId;
      }

      return new FragmentFaceDisplayBinding((RelativeLayout) rootView, container2, faceImageView,
          insBtn);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
