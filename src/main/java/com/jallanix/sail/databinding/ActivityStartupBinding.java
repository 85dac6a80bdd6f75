/*
 * View binding for the startup screen, which binds only the layout root and no child views.
 */
package com.jallanix.sail.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jallanix.sail.R;

/**
 * Binding for activity_startup. The root must be a LinearLayout; no child view is bound.
 */
public final class ActivityStartupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ActivityStartupBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStartupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStartupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so that inflate returns the layout root; it is added to the parent below
    // only when asked.
    View root = inflater.inflate(R.layout.activity_startup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStartupBinding bind(@NonNull View rootView) {
    // With no child lookups, this null check is the only test bind makes before wrapping the view.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // Any root type other than LinearLayout fails this cast with ClassCastException.
    return new ActivityStartupBinding((LinearLayout) rootView);
  }
}
