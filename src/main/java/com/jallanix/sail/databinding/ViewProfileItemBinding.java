/*
 * Binds a profile list entry layout whose LinearLayout root holds a name label and a RadioButton
 * for the selected state. inflate inflates the layout and forwards its root to bind. bind resolves
 * both children by id in a fixed order and throws a NullPointerException naming the first one it
 * cannot find, so every field of a returned binding is non-null.
 */
package com.jallanix.sail.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jallanix.sail.R;

public final class ViewProfileItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView profileName;

  @NonNull
  public final RadioButton profileSelected;

  private ViewProfileItemBinding(@NonNull LinearLayout rootView, @NonNull TextView profileName,
      @NonNull RadioButton profileSelected) {
    this.rootView = rootView;
    this.profileName = profileName;
    this.profileSelected = profileSelected;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewProfileItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the row has no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewProfileItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params during inflation; it must be non-null when
    // attachToParent is true because addView is then called on it.
    View root = inflater.inflate(R.layout.view_profile_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewProfileItemBinding bind(@NonNull View rootView) {
    // The id of the view being looked up is kept so a missing one can be reported.
    int id;
    missingId: {
      // profile_name is checked before profile_selected, so when both are missing the error names
      // profile_name.
      id = R.id.profile_name;
      TextView profileName = ViewBindings.findChildViewById(rootView, id);
      if (profileName == null) {
        break missingId;
      }

      id = R.id.profile_selected;
      RadioButton profileSelected = ViewBindings.findChildViewById(rootView, id);
      if (profileSelected == null) {
        break missingId;
      }

      // The root cast is deferred until both lookups pass; a root that is not a LinearLayout then
      // fails with ClassCastException, not the missing-id error.
      return new ViewProfileItemBinding((LinearLayout) rootView, profileName, profileSelected);
    }
    // id still holds the failed lookup, which getResourceName expands to its package:id/name form
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
