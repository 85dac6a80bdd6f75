/*
 * Binds the login screen layout, whose root is a LinearLayout, to ten typed fields: a login
 * button, account and verify-code inputs, three images, two input rows and two text labels.
 * inflate builds the hierarchy from R.layout.activity_login and hands it to bind. bind checks each
 * child id in order and throws a NullPointerException naming the first one that is absent.
 */
package com.jallanix.sail.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.jallanix.sail.R;

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final EditText etAccount;

  @NonNull
  public final EditText etVerifyCode;

  @NonNull
  public final ImageView ivClear;

  @NonNull
  public final ImageView ivEmail;

  @NonNull
  public final ImageView ivSeal;

  @NonNull
  public final LinearLayout lyAccount;

  @NonNull
  public final LinearLayout lyVerifyCode;

  @NonNull
  public final TextView tvLoginTips;

  @NonNull
  public final TextView tvSend;

  /**
   * Private, so only bind creates instances; each of the ten fields is assigned once and never
   * changes.
   */
  private ActivityLoginBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnLogin,
      @NonNull EditText etAccount, @NonNull EditText etVerifyCode, @NonNull ImageView ivClear,
      @NonNull ImageView ivEmail, @NonNull ImageView ivSeal, @NonNull LinearLayout lyAccount,
      @NonNull LinearLayout lyVerifyCode, @NonNull TextView tvLoginTips, @NonNull TextView tvSend) {
    this.rootView = rootView;
    this.btnLogin = btnLogin;
    this.etAccount = etAccount;
    this.etVerifyCode = etVerifyCode;
    this.ivClear = ivClear;
    this.ivEmail = ivEmail;
    this.ivSeal = ivSeal;
    this.lyAccount = lyAccount;
    this.lyVerifyCode = lyVerifyCode;
    this.tvLoginTips = tvLoginTips;
    this.tvSend = tvSend;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Narrowed to LinearLayout so callers get the root's real type without casting.
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout parameters from the layout are not converted into
    // LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the inflater returns the layout root that bind needs rather than
    // parent. Attaching is done by hand below, and with attachToParent true a null parent throws
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The first three ids are camelCase (btnLogin, etAccount, etVerifyCode) and the rest are
    // snake_case. Each lookup matches its id exactly, and the first id not found under the root is
    // the one reported.
    missingId: {
      id = R.id.btnLogin;
      MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.etAccount;
      EditText etAccount = ViewBindings.findChildViewById(rootView, id);
      if (etAccount == null) {
        break missingId;
      }

      id = R.id.etVerifyCode;
      EditText etVerifyCode = ViewBindings.findChildViewById(rootView, id);
      if (etVerifyCode == null) {
        break missingId;
      }

      id = R.id.iv_clear;
      ImageView ivClear = ViewBindings.findChildViewById(rootView, id);
      if (ivClear == null) {
        break missingId;
      }

      id = R.id.iv_email;
      ImageView ivEmail = ViewBindings.findChildViewById(rootView, id);
      if (ivEmail == null) {
        break missingId;
      }

      id = R.id.iv_seal;
      ImageView ivSeal = ViewBindings.findChildViewById(rootView, id);
      if (ivSeal == null) {
        break missingId;
      }

      id = R.id.ly_account;
      LinearLayout lyAccount = ViewBindings.findChildViewById(rootView, id);
      if (lyAccount == null) {
        break missingId;
      }

      id = R.id.ly_verify_code;
      LinearLayout lyVerifyCode = ViewBindings.findChildViewById(rootView, id);
      if (lyVerifyCode == null) {
        break missingId;
      }

      id = R.id.tv_login_tips;
      TextView tvLoginTips = ViewBindings.findChildViewById(rootView, id);
      if (tvLoginTips == null) {
        break missingId;
      }

      id = R.id.tv_send;
      TextView tvSend = ViewBindings.findChildViewById(rootView, id);
      if (tvSend == null) {
        break missingId;
      }

      // The root is cast only after all ten child lookups pass, so a root of a different type
      // throws ClassCastException instead of the missing-view error.
      return new ActivityLoginBinding((LinearLayout) rootView, btnLogin, etAccount, etVerifyCode,
          ivClear, ivEmail, ivSeal, lyAccount, lyVerifyCode, tvLoginTips, tvSend);
    }
    // id still holds the lookup that failed; for example, it holds tv_send if every view but the
    // last was found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
