/*
 * Binds fragment_more, a ConstraintLayout root, to twenty views: five ImageViews, five
 * LinearLayouts, nine TextViews and one MaterialButton. The two inflate overloads build the tree
 * from the layout and pass its root to bind, and bind can also be called on a root created
 * elsewhere. bind resolves the ids one by one in field order, stops at the first one absent and
 * only then constructs the object through its private constructor, so every public field of a
 * returned binding holds a view.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.jallanix.sail.R;

public final class FragmentMoreBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Declared as a TextView even though its id is btAppUpdate, so callers get only TextView
   * members; a click listener still works since any View accepts one.
   */
  @NonNull
  public final TextView btAppUpdate;

  /**
   * The only MaterialButton here; its id btn_logout is snake_case while btAppUpdate is camelCase,
   * and each field follows its own id.
   */
  @NonNull
  public final MaterialButton btnLogout;

  @NonNull
  public final ImageView ivAppLogo;

  @NonNull
  public final ImageView ivDebugIcon;

  @NonNull
  public final ImageView ivHelpIcon;

  @NonNull
  public final ImageView ivOaIcon;

  @NonNull
  public final ImageView ivPrivacyIcon;

  @NonNull
  public final LinearLayout lyDebug;

  @NonNull
  public final LinearLayout lyHelp;

  @NonNull
  public final LinearLayout lyMoreBg;

  @NonNull
  public final LinearLayout lyPrivacy;

  @NonNull
  public final LinearLayout lyStrategyUpdate;

  @NonNull
  public final TextView tvAccount;

  @NonNull
  public final TextView tvAppVersion;

  @NonNull
  public final TextView tvMoreTitle;

  @NonNull
  public final TextView tvTipsDebug;

  @NonNull
  public final TextView tvTipsHelp;

  @NonNull
  public final TextView tvTipsPrivacy;

  /**
   * Bound from tv_tips_strategy_lasttime; field names keep the id's own word breaks, so lasttime
   * stays one word.
   */
  @NonNull
  public final TextView tvTipsStrategyLasttime;

  @NonNull
  public final TextView tvTipsVersion;

  /**
   * Private: bind is the sole caller and has already confirmed all twenty views exist.
   */
  private FragmentMoreBinding(@NonNull ConstraintLayout rootView, @NonNull TextView btAppUpdate,
      @NonNull MaterialButton btnLogout, @NonNull ImageView ivAppLogo,
      @NonNull ImageView ivDebugIcon, @NonNull ImageView ivHelpIcon, @NonNull ImageView ivOaIcon,
      @NonNull ImageView ivPrivacyIcon, @NonNull LinearLayout lyDebug,
      @NonNull LinearLayout lyHelp, @NonNull LinearLayout lyMoreBg, @NonNull LinearLayout lyPrivacy,
      @NonNull LinearLayout lyStrategyUpdate, @NonNull TextView tvAccount,
      @NonNull TextView tvAppVersion, @NonNull TextView tvMoreTitle, @NonNull TextView tvTipsDebug,
      @NonNull TextView tvTipsHelp, @NonNull TextView tvTipsPrivacy,
      @NonNull TextView tvTipsStrategyLasttime, @NonNull TextView tvTipsVersion) {
    // Assignments follow parameter order; several parameters share a type, so bind's argument
    // order is the only thing pairing each view with its field.
    this.rootView = rootView;
    this.btAppUpdate = btAppUpdate;
    this.btnLogout = btnLogout;
    this.ivAppLogo = ivAppLogo;
    this.ivDebugIcon = ivDebugIcon;
    this.ivHelpIcon = ivHelpIcon;
    this.ivOaIcon = ivOaIcon;
    this.ivPrivacyIcon = ivPrivacyIcon;
    this.lyDebug = lyDebug;
    this.lyHelp = lyHelp;
    this.lyMoreBg = lyMoreBg;
    this.lyPrivacy = lyPrivacy;
    this.lyStrategyUpdate = lyStrategyUpdate;
    this.tvAccount = tvAccount;
    this.tvAppVersion = tvAppVersion;
    this.tvMoreTitle = tvMoreTitle;
    this.tvTipsDebug = tvTipsDebug;
    this.tvTipsHelp = tvTipsHelp;
    this.tvTipsPrivacy = tvTipsPrivacy;
    this.tvTipsStrategyLasttime = tvTipsStrategyLasttime;
    this.tvTipsVersion = tvTipsVersion;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same root bind was given, typed as ConstraintLayout so callers need no cast.
    return rootView;
  }

  @NonNull
  public static FragmentMoreBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is neither attached nor given parent LayoutParams; callers
    // add it themselves.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the ConstraintLayout itself, which bind needs;
    // passing parent still lets it get LayoutParams for that parent.
    View root = inflater.inflate(R.layout.fragment_more, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMoreBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view for the error below.
    int id;
    missingId: {
      id = R.id.btAppUpdate;
      // Lookups run in the same order as the constructor parameters; the target type comes from
      // the variable, so a view under this id that is not a TextView throws ClassCastException
      // rather than breaking out.
      TextView btAppUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btAppUpdate == null) {
        break missingId;
      }

      id = R.id.btn_logout;
      MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.iv_app_logo;
      ImageView ivAppLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivAppLogo == null) {
        break missingId;
      }

      id = R.id.iv_debug_icon;
      ImageView ivDebugIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivDebugIcon == null) {
        break missingId;
      }

      id = R.id.iv_help_icon;
      ImageView ivHelpIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivHelpIcon == null) {
        break missingId;
      }

      id = R.id.iv_oa_icon;
      ImageView ivOaIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivOaIcon == null) {
        break missingId;
      }

      id = R.id.iv_privacy_icon;
      ImageView ivPrivacyIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivPrivacyIcon == null) {
        break missingId;
      }

      // Example: with all seven earlier views present and ly_debug absent, the break leaves id at
      // R.id.ly_debug, the message names ly_debug, and the twelve later views are never searched.
      id = R.id.ly_debug;
      LinearLayout lyDebug = ViewBindings.findChildViewById(rootView, id);
      if (lyDebug == null) {
        break missingId;
      }

      id = R.id.ly_help;
      LinearLayout lyHelp = ViewBindings.findChildViewById(rootView, id);
      if (lyHelp == null) {
        break missingId;
      }

      id = R.id.ly_more_bg;
      LinearLayout lyMoreBg = ViewBindings.findChildViewById(rootView, id);
      if (lyMoreBg == null) {
        break missingId;
      }

      id = R.id.ly_privacy;
      LinearLayout lyPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (lyPrivacy == null) {
        break missingId;
      }

      id = R.id.ly_strategy_update;
      LinearLayout lyStrategyUpdate = ViewBindings.findChildViewById(rootView, id);
      if (lyStrategyUpdate == null) {
        break missingId;
      }

      id = R.id.tv_account;
      TextView tvAccount = ViewBindings.findChildViewById(rootView, id);
      if (tvAccount == null) {
        break missingId;
      }

      id = R.id.tv_app_version;
      TextView tvAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvAppVersion == null) {
        break missingId;
      }

      id = R.id.tv_more_title;
      TextView tvMoreTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMoreTitle == null) {
        break missingId;
      }

      id = R.id.tv_tips_debug;
      TextView tvTipsDebug = ViewBindings.findChildViewById(rootView, id);
      if (tvTipsDebug == null) {
        break missingId;
      }

      id = R.id.tv_tips_help;
      TextView tvTipsHelp = ViewBindings.findChildViewById(rootView, id);
      if (tvTipsHelp == null) {
        break missingId;
      }

      id = R.id.tv_tips_privacy;
      TextView tvTipsPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (tvTipsPrivacy == null) {
        break missingId;
      }

      id = R.id.tv_tips_strategy_lasttime;
      TextView tvTipsStrategyLasttime = ViewBindings.findChildViewById(rootView, id);
      if (tvTipsStrategyLasttime == null) {
        break missingId;
      }

      // Last lookup; once it passes, every one of the twenty ids has been found under rootView.
      id = R.id.tv_tips_version;
      TextView tvTipsVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvTipsVersion == null) {
        break missingId;
      }

      // The ConstraintLayout cast is checked only here, after all lookups, so a root of another
      // class fails with ClassCastException even when every child exists.
      return new FragmentMoreBinding((ConstraintLayout) rootView, btAppUpdate, btnLogout,
          ivAppLogo, ivDebugIcon, ivHelpIcon, ivOaIcon, ivPrivacyIcon, lyDebug, lyHelp, lyMoreBg,
          lyPrivacy, lyStrategyUpdate, tvAccount, tvAppVersion, tvMoreTitle, tvTipsDebug,
          tvTipsHelp, tvTipsPrivacy, tvTipsStrategyLasttime, tvTipsVersion);
    }
    // Gives "package:type/entry", e.g. "com.jallanix.sail:id/tv_tips_version". An id unknown to the
    // resources throws Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
