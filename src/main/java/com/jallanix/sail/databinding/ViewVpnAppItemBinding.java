/*
 * Binds the views of an app list card: an icon, labels for the name, package name, app type and
 * core type, and two LinearLayout rows for a core path and a Go version, each with its own text
 * label. inflate inflates the layout and hands the root to bind. bind looks up all nine children
 * by id in a fixed order and builds the binding only when every lookup succeeds. The first missing
 * id aborts the labelled block and is reported by resource name in a NullPointerException, so
 * callers never see a partly filled binding.
 */
package com.jallanix.sail.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.jallanix.sail.R;

public final class ViewVpnAppItemBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView appIcon;

  @NonNull
  public final TextView appName;

  @NonNull
  public final TextView appTypeText;

  /**
   * Each row container and its text label are separate fields; findChildViewById searches below
   * each direct child, so a label nested inside its row is still found from the root.
   */
  @NonNull
  public final LinearLayout corePathLayout;

  @NonNull
  public final TextView corePathText;

  @NonNull
  public final TextView coreTypeText;

  @NonNull
  public final LinearLayout goVersionLayout;

  @NonNull
  public final TextView goVersionText;

  @NonNull
  public final TextView packageName;

  private ViewVpnAppItemBinding(@NonNull MaterialCardView rootView, @NonNull ImageView appIcon,
      @NonNull TextView appName, @NonNull TextView appTypeText,
      @NonNull LinearLayout corePathLayout, @NonNull TextView corePathText,
      @NonNull TextView coreTypeText, @NonNull LinearLayout goVersionLayout,
      @NonNull TextView goVersionText, @NonNull TextView packageName) {
    this.rootView = rootView;
    this.appIcon = appIcon;
    this.appName = appName;
    this.appTypeText = appTypeText;
    this.corePathLayout = corePathLayout;
    this.corePathText = corePathText;
    this.coreTypeText = coreTypeText;
    this.goVersionLayout = goVersionLayout;
    this.goVersionText = goVersionText;
    this.packageName = packageName;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewVpnAppItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the card comes back detached and without container layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewVpnAppItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; when attachToParent is true it must be
    // non-null, since addView is called on it after inflation.
    View root = inflater.inflate(R.layout.view_vpn_app_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewVpnAppItemBinding bind(@NonNull View rootView) {
    // The id of the view being looked up is kept so a missing one can be reported.
    int id;
    missingId: {
      // Each step overwrites id before searching, so on a break id names exactly the failed view;
      // e.g. a layout missing both goVersionText and packageName reports goVersionText, the eighth
      // lookup, and packageName is never tried.
      id = R.id.appIcon;
      ImageView appIcon = ViewBindings.findChildViewById(rootView, id);
      if (appIcon == null) {
        break missingId;
      }

      id = R.id.appName;
      TextView appName = ViewBindings.findChildViewById(rootView, id);
      if (appName == null) {
        break missingId;
      }

      id = R.id.appTypeText;
      TextView appTypeText = ViewBindings.findChildViewById(rootView, id);
      if (appTypeText == null) {
        break missingId;
      }

      id = R.id.corePathLayout;
      LinearLayout corePathLayout = ViewBindings.findChildViewById(rootView, id);
      if (corePathLayout == null) {
        break missingId;
      }

      id = R.id.corePathText;
      TextView corePathText = ViewBindings.findChildViewById(rootView, id);
      if (corePathText == null) {
        break missingId;
      }

      id = R.id.coreTypeText;
      TextView coreTypeText = ViewBindings.findChildViewById(rootView, id);
      if (coreTypeText == null) {
        break missingId;
      }

      id = R.id.goVersionLayout;
      LinearLayout goVersionLayout = ViewBindings.findChildViewById(rootView, id);
      if (goVersionLayout == null) {
        break missingId;
      }

      id = R.id.goVersionText;
      TextView goVersionText = ViewBindings.findChildViewById(rootView, id);
      if (goVersionText == null) {
        break missingId;
      }

      id = R.id.packageName;
      TextView packageName = ViewBindings.findChildViewById(rootView, id);
      if (packageName == null) {
        break missingId;
      }

      // The root is cast only after all nine lookups succeed, and getRoot() then returns that same
      // card.
      return new ViewVpnAppItemBinding((MaterialCardView) rootView, appIcon, appName, appTypeText,
          corePathLayout, corePathText, coreTypeText, goVersionLayout, goVersionText, packageName);
    }
    // The message carries the full resource name of the first missing view, e.g.
    // com.jallanix.sail:id/appIcon.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
