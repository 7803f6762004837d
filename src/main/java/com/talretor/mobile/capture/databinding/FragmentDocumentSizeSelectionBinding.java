/*
 * Binds a selection layout with a RelativeLayout root, two ImageButtons, two Buttons and a
 * question text view. bind looks up the five views by id in field order and throws naming the
 * first one missing; inflate creates the layout detached, attaches it only on request and then
 * binds.
 */
package com.talretor.mobile.capture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talretor.mobile.capture.R;

public final class FragmentDocumentSizeSelectionBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * ImageButton extends ImageView, not Button, so idCardBtn and idCardBtn2 are different widget
   * kinds and each id must name a view of its own field's class.
   */
  @NonNull
  public final ImageButton idCardBtn;

  @NonNull
  public final Button idCardBtn2;

  @NonNull
  public final ImageButton passportBtn;

  @NonNull
  public final Button passportBtn2;

  @NonNull
  public final TextView questionTextView;

  /**
   * Private, so every instance comes from bind, with all five lookups non-null.
   */
  private FragmentDocumentSizeSelectionBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton idCardBtn, @NonNull Button idCardBtn2, @NonNull ImageButton passportBtn,
      @NonNull Button passportBtn2, @NonNull TextView questionTextView) {
    this.rootView = rootView;
    this.idCardBtn = idCardBtn;
    this.idCardBtn2 = idCardBtn2;
    this.passportBtn = passportBtn;
    this.passportBtn2 = passportBtn2;
    this.questionTextView = questionTextView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDocumentSizeSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDocumentSizeSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent passed with false supplies layout params only; a true flag with a null parent
    // throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.fragment_document_size_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDocumentSizeSelectionBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error message.
    int id;
    missingId: {
      id = R.id.idCardBtn;
      // The generic return is unchecked, so a view of another class under this id throws
      // ClassCastException at this assignment.
      ImageButton idCardBtn = ViewBindings.findChildViewById(rootView, id);
      if (idCardBtn == null) {
        break missingId;
      }

      id = R.id.idCardBtn2;
      Button idCardBtn2 = ViewBindings.findChildViewById(rootView, id);
      if (idCardBtn2 == null) {
        break missingId;
      }

      id = R.id.passportBtn;
      ImageButton passportBtn = ViewBindings.findChildViewById(rootView, id);
      if (passportBtn == null) {
        break missingId;
      }

      id = R.id.passportBtn2;
      Button passportBtn2 = ViewBindings.findChildViewById(rootView, id);
      if (passportBtn2 == null) {
        break missingId;
      }

      id = R.id.questionTextView;
      TextView questionTextView = ViewBindings.findChildViewById(rootView, id);
      if (questionTextView == null) {
        break missingId;
      }

      // The root is cast only here, after every lookup, so a root that is not a RelativeLayout
      // fails with ClassCastException once all five views exist.
      return new FragmentDocumentSizeSelectionBinding((RelativeLayout) rootView, idCardBtn,
          idCardBtn2, passportBtn, passportBtn2, questionTextView);
    }
    // With passportBtn and questionTextView both missing, only passportBtn is named, since its
    // check comes first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
