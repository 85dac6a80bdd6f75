/*
 * Binds the network diagnosis screen layout, rooted in a ConstraintLayout, to six typed views: a
 * copy-result label, back and refresh images, two containers and a title. Views come either from
 * inflate or directly from bind. bind checks the six ids in declaration order and throws a
 * NullPointerException naming the first one not found under the root.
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

import com.jallanix.sail.R;

public final class ActivityNetworkDiagnosisBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as TextView, so the view carrying btn_copy_result must be a TextView or a subclass of
   * one; anything else throws ClassCastException during bind.
   */
  @NonNull
  public final TextView btnCopyResult;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivRefresh;

  @NonNull
  public final LinearLayout llDiagnosisContainer;

  @NonNull
  public final LinearLayout llDiagnosisTitleContainer;

  @NonNull
  public final TextView tvNetworkDiagnosisTitle;

  /**
   * Private, so every instance comes from bind, and every field has already passed a null check by
   * the time it is stored.
   */
  private ActivityNetworkDiagnosisBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView btnCopyResult, @NonNull ImageView ivBack, @NonNull ImageView ivRefresh,
      @NonNull LinearLayout llDiagnosisContainer, @NonNull LinearLayout llDiagnosisTitleContainer,
      @NonNull TextView tvNetworkDiagnosisTitle) {
    this.rootView = rootView;
    this.btnCopyResult = btnCopyResult;
    this.ivBack = ivBack;
    this.ivRefresh = ivRefresh;
    this.llDiagnosisContainer = llDiagnosisContainer;
    this.llDiagnosisTitleContainer = llDiagnosisTitleContainer;
    this.tvNetworkDiagnosisTitle = tvNetworkDiagnosisTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the ConstraintLayout given to bind, typed so callers need no cast.
    return rootView;
  }

  @NonNull
  public static ActivityNetworkDiagnosisBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNetworkDiagnosisBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so bind receives the layout root. attachToParent then adds the
    // root to parent, which must be non-null in that case.
    View root = inflater.inflate(R.layout.activity_network_diagnosis, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNetworkDiagnosisBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btn_copy_result;
      TextView btnCopyResult = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyResult == null) {
        break missingId;
      }

      // iv_back is the same id name used by the feedback binding; each binding searches only its
      // own root, so the two never clash.
      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_refresh;
      ImageView ivRefresh = ViewBindings.findChildViewById(rootView, id);
      if (ivRefresh == null) {
        break missingId;
      }

      id = R.id.ll_diagnosis_container;
      LinearLayout llDiagnosisContainer = ViewBindings.findChildViewById(rootView, id);
      if (llDiagnosisContainer == null) {
        break missingId;
      }

      id = R.id.ll_diagnosis_title_container;
      LinearLayout llDiagnosisTitleContainer = ViewBindings.findChildViewById(rootView, id);
      if (llDiagnosisTitleContainer == null) {
        break missingId;
      }

      id = R.id.tv_network_diagnosis_title;
      TextView tvNetworkDiagnosisTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvNetworkDiagnosisTitle == null) {
        break missingId;
      }

      // The root is cast last, after all six child lookups, so a root of another type throws
      // ClassCastException rather than the missing-view error.
      return new ActivityNetworkDiagnosisBinding((ConstraintLayout) rootView, btnCopyResult, ivBack,
          ivRefresh, llDiagnosisContainer, llDiagnosisTitleContainer, tvNetworkDiagnosisTitle);
    }
    // id is whichever lookup broke out of the block; for example, it is ll_diagnosis_container if
    // the first three views exist but that one does not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
