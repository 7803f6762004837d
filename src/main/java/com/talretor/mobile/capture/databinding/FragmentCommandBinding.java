/*
 * Binds a command layout made of a RelativeLayout root, an image view and a text view. bind looks
 * up the image and then the text by id, keeps the root twice, as rootView and activityCommand, and
 * throws naming the first id whose lookup fails; inflate creates the layout detached and adds it
 * to a parent only on request.
 */
package com.talretor.mobile.capture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talretor.mobile.capture.R;

public final class FragmentCommandBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Same object as rootView; it is cast from the root, not found by id.
   */
  @NonNull
  public final RelativeLayout activityCommand;

  @NonNull
  public final ImageView commandImageView;

  @NonNull
  public final TextView commandTextView;

  private FragmentCommandBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout activityCommand, @NonNull ImageView commandImageView,
      @NonNull TextView commandTextView) {
    this.rootView = rootView;
    this.activityCommand = activityCommand;
    this.commandImageView = commandImageView;
    this.commandTextView = commandTextView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCommandBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCommandBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false lets it supply layout params without attaching; a null parent
    // with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.fragment_command, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCommandBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error message.
    int id;
    missingId: {
      // The cast runs before any lookup, so a root of the wrong type throws ClassCastException
      // even when both children exist.
      RelativeLayout activityCommand = (RelativeLayout) rootView;

      id = R.id.commandImageView;
      ImageView commandImageView = ViewBindings.findChildViewById(rootView, id);
      if (commandImageView == null) {
        break missingId;
      }

      id = R.id.commandTextView;
      TextView commandTextView = ViewBindings.findChildViewById(rootView, id);
      if (commandTextView == null) {
        break missingId;
      }

      return new FragmentCommandBinding((RelativeLayout) rootView, activityCommand,
          commandImageView, commandTextView);
    }
    // If both children are missing, only commandImageView is named, since its lookup runs first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
