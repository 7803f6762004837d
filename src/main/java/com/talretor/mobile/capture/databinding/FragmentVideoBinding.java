/*
 * Gives typed access to the views of the fragment_video layout: a progress bar, a record icon, and
 * a group of failure views with a button, an icon and a text. The inflate methods create the
 * layout and pass its root to bind, which can also take a root inflated elsewhere. bind looks up
 * the required children in order and reuses the root itself as videoCaptureLayout. It throws,
 * naming the first absent view, if any child is missing.
 */
package com.talretor.mobile.capture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talretor.mobile.capture.R;

public final class FragmentVideoBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ImageView recordIcon;

  @NonNull
  public final RelativeLayout videoCaptureLayout;

  @NonNull
  public final Button videoFailBtn;

  @NonNull
  public final ImageView videoFailIcon;

  @NonNull
  public final TextView videoFailText;

  @NonNull
  public final RelativeLayout videoFailView;

  private FragmentVideoBinding(@NonNull RelativeLayout rootView, @NonNull ProgressBar progressBar,
      @NonNull ImageView recordIcon, @NonNull RelativeLayout videoCaptureLayout,
      @NonNull Button videoFailBtn, @NonNull ImageView videoFailIcon,
      @NonNull TextView videoFailText, @NonNull RelativeLayout videoFailView) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.recordIcon = recordIcon;
    this.videoCaptureLayout = videoCaptureLayout;
    this.videoFailBtn = videoFailBtn;
    this.videoFailIcon = videoFailIcon;
    this.videoFailText = videoFailText;
    this.videoFailView = videoFailView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null when attachToParent is true. Passing attach false to the inflater
   * keeps the layout's own root as the return value for bind, while the parent still supplies its
   * layout params.
   */
  @NonNull
  public static FragmentVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVideoBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id for the error below.
    int id;
    // The checks follow the order written. If progress_bar and videoFailText were both absent, id
    // would hold R.id.progress_bar at the break, and only that name would appear in the message.
    missingId: {
      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.record_icon;
      ImageView recordIcon = ViewBindings.findChildViewById(rootView, id);
      if (recordIcon == null) {
        break missingId;
      }

      // The root is cast between lookups, so a missing progress_bar or record_icon is reported
      // before a root that is not a RelativeLayout fails here with ClassCastException. This field
      // and getRoot then share one object.
      RelativeLayout videoCaptureLayout = (RelativeLayout) rootView;

      id = R.id.videoFailBtn;
      Button videoFailBtn = ViewBindings.findChildViewById(rootView, id);
      if (videoFailBtn == null) {
        break missingId;
      }

      id = R.id.videoFailIcon;
      ImageView videoFailIcon = ViewBindings.findChildViewById(rootView, id);
      if (videoFailIcon == null) {
        break missingId;
      }

      id = R.id.videoFailText;
      TextView videoFailText = ViewBindings.findChildViewById(rootView, id);
      if (videoFailText == null) {
        break missingId;
      }

      id = R.id.videoFailView;
      RelativeLayout videoFailView = ViewBindings.findChildViewById(rootView, id);
      if (videoFailView == null) {
        break missingId;
      }

      return new FragmentVideoBinding((RelativeLayout) rootView, progressBar, recordIcon,
          videoCaptureLayout, videoFailBtn, videoFailIcon, videoFailText, videoFailView);
    }
    // The message uses the resource name resolved from id, not the raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
