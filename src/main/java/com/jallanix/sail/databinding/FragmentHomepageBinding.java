/*
 * Binds fragment_homepage, whose root is a FrameLayout, to an ImageView, a Spinner, two TextViews
 * and an IOSSwitchView from the app's own widget package. inflate builds the layout and passes its
 * root to bind, which resolves the five ids in field order, throws on the first one absent and
 * otherwise returns a binding whose fields are all set.
 */
package com.jallanix.sail.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jallanix.sail.R;
import com.jallanix.sail.ui.widget.IOSSwitchView;

public final class FragmentHomepageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivBg;

  @NonNull
  public final Spinner spinScene;

  @NonNull
  public final TextView tvConnectTime;

  @NonNull
  public final TextView tvConnectTip;

  /**
   * Typed as the app's IOSSwitchView, so the view under vpnSwitch in the layout must be that class
   * or a subclass, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final IOSSwitchView vpnSwitch;

  private FragmentHomepageBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivBg,
      @NonNull Spinner spinScene, @NonNull TextView tvConnectTime, @NonNull TextView tvConnectTip,
      @NonNull IOSSwitchView vpnSwitch) {
    this.rootView = rootView;
    this.ivBg = ivBg;
    this.spinScene = spinScene;
    this.tvConnectTime = tvConnectTime;
    this.tvConnectTip = tvConnectTip;
    this.vpnSwitch = vpnSwitch;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomepageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomepageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so root is the inflated FrameLayout, not parent; passing parent still
    // gives it matching LayoutParams.
    View root = inflater.inflate(R.layout.fragment_homepage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomepageBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view for the error below.
    int id;
    missingId: {
      // Ids in this layout are snake_case except vpnSwitch, and each field name is its id in camel
      // case: iv_bg becomes ivBg.
      id = R.id.iv_bg;
      ImageView ivBg = ViewBindings.findChildViewById(rootView, id);
      if (ivBg == null) {
        break missingId;
      }

      id = R.id.spin_scene;
      Spinner spinScene = ViewBindings.findChildViewById(rootView, id);
      if (spinScene == null) {
        break missingId;
      }

      id = R.id.tv_connect_time;
      TextView tvConnectTime = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectTime == null) {
        break missingId;
      }

      id = R.id.tv_connect_tip;
      TextView tvConnectTip = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectTip == null) {
        break missingId;
      }

      id = R.id.vpnSwitch;
      IOSSwitchView vpnSwitch = ViewBindings.findChildViewById(rootView, id);
      if (vpnSwitch == null) {
        break missingId;
      }

      // The cast makes bind usable only with a FrameLayout root; any other root class throws
      // ClassCastException after all five views were found.
      return new FragmentHomepageBinding((FrameLayout) rootView, ivBg, spinScene, tvConnectTime,
          tvConnectTip, vpnSwitch);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
