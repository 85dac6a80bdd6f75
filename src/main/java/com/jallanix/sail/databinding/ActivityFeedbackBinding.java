/*
 * Gives typed, non-null references to the views of the feedback screen layout. The layout's root
 * is a ConstraintLayout, and its children include a submit button, two text inputs, five numbered
 * site slots, three site-line rows and several header and navigation views. Callers either inflate
 * the layout through one of the two inflate overloads, which both end in bind, or pass an already
 * inflated root straight to bind. bind looks up each required child id in a fixed order and throws
 * a NullPointerException naming the first id it cannot find. A binding that is successfully
 * returned therefore holds no null field.
 */
package com.jallanix.sail.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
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

/**
 * Every field is final and is set once by the private constructor, and only bind calls that
 * constructor, after all of its lookups have succeeded.
 */
public final class ActivityFeedbackBinding implements ViewBinding {
  /**
   * The layout root, kept private and handed out through getRoot. bind casts the view passed to it
   * to ConstraintLayout, so a root of any other type fails with ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * This is the first id in bind's lookup order, so it is the id reported when the view passed to
   * bind has none of the expected children, or is not a ViewGroup at all.
   */
  @NonNull
  public final MaterialButton btnSubmit;

  /**
   * The first of five parallel site slots: each index n from 1 to 5 has a cardSiteN container,
   * ivFocusSiteN, ivIconSiteN and tvNameSiteN, found under ids ending in site1 to site5.
   */
  @NonNull
  public final LinearLayout cardSite1;

  @NonNull
  public final LinearLayout cardSite2;

  @NonNull
  public final LinearLayout cardSite3;

  @NonNull
  public final LinearLayout cardSite4;

  @NonNull
  public final LinearLayout cardSite5;

  @NonNull
  public final EditText etIssueDetails;

  @NonNull
  public final EditText etOtherWebsite;

  @NonNull
  public final FrameLayout flBottom;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivFocusSite1;

  @NonNull
  public final ImageView ivFocusSite2;

  @NonNull
  public final ImageView ivFocusSite3;

  @NonNull
  public final ImageView ivFocusSite4;

  @NonNull
  public final ImageView ivFocusSite5;

  @NonNull
  public final ImageView ivIconSite1;

  @NonNull
  public final ImageView ivIconSite2;

  @NonNull
  public final ImageView ivIconSite3;

  @NonNull
  public final ImageView ivIconSite4;

  @NonNull
  public final ImageView ivIconSite5;

  @NonNull
  public final LinearLayout lyBenchmark;

  @NonNull
  public final LinearLayout lySiteLine1;

  @NonNull
  public final LinearLayout lySiteLine2;

  @NonNull
  public final LinearLayout lySiteLine3;

  /**
   * Typed as LinearLayout here, while the main screen's binding maps the same id nav_view to a
   * BottomNavigationView; each binding searches only its own root and casts to its own type, so
   * the two never conflict.
   */
  @NonNull
  public final LinearLayout navView;

  @NonNull
  public final TextView tvFeedbackTitle;

  @NonNull
  public final TextView tvIssueDetails;

  @NonNull
  public final TextView tvNameSite1;

  @NonNull
  public final TextView tvNameSite2;

  @NonNull
  public final TextView tvNameSite3;

  @NonNull
  public final TextView tvNameSite4;

  @NonNull
  public final TextView tvNameSite5;

  /**
   * Private, so bind is the only way to build an instance; it stores the 33 references as given
   * without checking them and relies on bind's null checks.
   */
  private ActivityFeedbackBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnSubmit, @NonNull LinearLayout cardSite1,
      @NonNull LinearLayout cardSite2, @NonNull LinearLayout cardSite3,
      @NonNull LinearLayout cardSite4, @NonNull LinearLayout cardSite5,
      @NonNull EditText etIssueDetails, @NonNull EditText etOtherWebsite,
      @NonNull FrameLayout flBottom, @NonNull ImageView ivBack, @NonNull ImageView ivFocusSite1,
      @NonNull ImageView ivFocusSite2, @NonNull ImageView ivFocusSite3,
      @NonNull ImageView ivFocusSite4, @NonNull ImageView ivFocusSite5,
      @NonNull ImageView ivIconSite1, @NonNull ImageView ivIconSite2,
      @NonNull ImageView ivIconSite3, @NonNull ImageView ivIconSite4,
      @NonNull ImageView ivIconSite5, @NonNull LinearLayout lyBenchmark,
      @NonNull LinearLayout lySiteLine1, @NonNull LinearLayout lySiteLine2,
      @NonNull LinearLayout lySiteLine3, @NonNull LinearLayout navView,
      @NonNull TextView tvFeedbackTitle, @NonNull TextView tvIssueDetails,
      @NonNull TextView tvNameSite1, @NonNull TextView tvNameSite2, @NonNull TextView tvNameSite3,
      @NonNull TextView tvNameSite4, @NonNull TextView tvNameSite5) {
    this.rootView = rootView;
    this.btnSubmit = btnSubmit;
    this.cardSite1 = cardSite1;
    this.cardSite2 = cardSite2;
    this.cardSite3 = cardSite3;
    this.cardSite4 = cardSite4;
    this.cardSite5 = cardSite5;
    this.etIssueDetails = etIssueDetails;
    this.etOtherWebsite = etOtherWebsite;
    this.flBottom = flBottom;
    this.ivBack = ivBack;
    this.ivFocusSite1 = ivFocusSite1;
    this.ivFocusSite2 = ivFocusSite2;
    this.ivFocusSite3 = ivFocusSite3;
    this.ivFocusSite4 = ivFocusSite4;
    this.ivFocusSite5 = ivFocusSite5;
    this.ivIconSite1 = ivIconSite1;
    this.ivIconSite2 = ivIconSite2;
    this.ivIconSite3 = ivIconSite3;
    this.ivIconSite4 = ivIconSite4;
    this.ivIconSite5 = ivIconSite5;
    this.lyBenchmark = lyBenchmark;
    this.lySiteLine1 = lySiteLine1;
    this.lySiteLine2 = lySiteLine2;
    this.lySiteLine3 = lySiteLine3;
    this.navView = navView;
    this.tvFeedbackTitle = tvFeedbackTitle;
    this.tvIssueDetails = tvIssueDetails;
    this.tvNameSite1 = tvNameSite1;
    this.tvNameSite2 = tvNameSite2;
    this.tvNameSite3 = tvNameSite3;
    this.tvNameSite4 = tvNameSite4;
    this.tvNameSite5 = tvNameSite5;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same ConstraintLayout that was passed to bind, with the return type narrowed
    // from View so that callers need no cast.
    return rootView;
  }

  @NonNull
  public static ActivityFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attachment, so the root element's layout parameters are not turned
    // into LayoutParams, because there is no parent to generate them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so inflate returns the layout's own root rather than parent,
    // and bind needs that root; parent, when given, is still used to build the root's
    // LayoutParams.
    View root = inflater.inflate(R.layout.activity_feedback, parent, false);
    // Attachment is done by hand, and with attachToParent true a null parent throws
    // NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attaching, so if a view is missing the root is already inside parent when
    // the exception is thrown.
    return bind(root);
  }

  @NonNull
  public static ActivityFeedbackBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The success path returns from inside the block, so code after the block runs only after a
    // break. Because the assignment to id comes before each lookup, id always names the lookup
    // that failed.
    missingId: {
      id = R.id.btn_submit;
      // ViewBindings.findChildViewById searches below the root, not the root itself. Its generic
      // result is cast to the declared type on assignment, so a view with this id but a different
      // class throws ClassCastException here rather than being reported as missing.
      MaterialButton btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.card_site1;
      LinearLayout cardSite1 = ViewBindings.findChildViewById(rootView, id);
      if (cardSite1 == null) {
        break missingId;
      }

      id = R.id.card_site2;
      LinearLayout cardSite2 = ViewBindings.findChildViewById(rootView, id);
      if (cardSite2 == null) {
        break missingId;
      }

      id = R.id.card_site3;
      LinearLayout cardSite3 = ViewBindings.findChildViewById(rootView, id);
      if (cardSite3 == null) {
        break missingId;
      }

      id = R.id.card_site4;
      LinearLayout cardSite4 = ViewBindings.findChildViewById(rootView, id);
      if (cardSite4 == null) {
        break missingId;
      }

      id = R.id.card_site5;
      LinearLayout cardSite5 = ViewBindings.findChildViewById(rootView, id);
      if (cardSite5 == null) {
        break missingId;
      }

      id = R.id.et_issue_details;
      EditText etIssueDetails = ViewBindings.findChildViewById(rootView, id);
      if (etIssueDetails == null) {
        break missingId;
      }

      id = R.id.et_other_website;
      EditText etOtherWebsite = ViewBindings.findChildViewById(rootView, id);
      if (etOtherWebsite == null) {
        break missingId;
      }

      id = R.id.fl_bottom;
      FrameLayout flBottom = ViewBindings.findChildViewById(rootView, id);
      if (flBottom == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      // The five focus images are checked before the five icons and the name labels, so a layout
      // missing both iv_focus_site3 and tv_name_site1 reports iv_focus_site3.
      id = R.id.iv_focus_site1;
      ImageView ivFocusSite1 = ViewBindings.findChildViewById(rootView, id);
      if (ivFocusSite1 == null) {
        break missingId;
      }

      id = R.id.iv_focus_site2;
      ImageView ivFocusSite2 = ViewBindings.findChildViewById(rootView, id);
      if (ivFocusSite2 == null) {
        break missingId;
      }

      id = R.id.iv_focus_site3;
      ImageView ivFocusSite3 = ViewBindings.findChildViewById(rootView, id);
      if (ivFocusSite3 == null) {
        break missingId;
      }

      id = R.id.iv_focus_site4;
      ImageView ivFocusSite4 = ViewBindings.findChildViewById(rootView, id);
      if (ivFocusSite4 == null) {
        break missingId;
      }

      id = R.id.iv_focus_site5;
      ImageView ivFocusSite5 = ViewBindings.findChildViewById(rootView, id);
      if (ivFocusSite5 == null) {
        break missingId;
      }

      // The icons are checked in index order, so with ivIconSite2 and ivIconSite4 both absent,
      // only iv_icon_site2 appears in the message.
      id = R.id.iv_icon_site1;
      ImageView ivIconSite1 = ViewBindings.findChildViewById(rootView, id);
      if (ivIconSite1 == null) {
        break missingId;
      }

      id = R.id.iv_icon_site2;
      ImageView ivIconSite2 = ViewBindings.findChildViewById(rootView, id);
      if (ivIconSite2 == null) {
        break missingId;
      }

      id = R.id.iv_icon_site3;
      ImageView ivIconSite3 = ViewBindings.findChildViewById(rootView, id);
      if (ivIconSite3 == null) {
        break missingId;
      }

      id = R.id.iv_icon_site4;
      ImageView ivIconSite4 = ViewBindings.findChildViewById(rootView, id);
      if (ivIconSite4 == null) {
        break missingId;
      }

      id = R.id.iv_icon_site5;
      ImageView ivIconSite5 = ViewBindings.findChildViewById(rootView, id);
      if (ivIconSite5 == null) {
        break missingId;
      }

      id = R.id.ly_benchmark;
      LinearLayout lyBenchmark = ViewBindings.findChildViewById(rootView, id);
      if (lyBenchmark == null) {
        break missingId;
      }

      id = R.id.ly_site_line1;
      LinearLayout lySiteLine1 = ViewBindings.findChildViewById(rootView, id);
      if (lySiteLine1 == null) {
        break missingId;
      }

      id = R.id.ly_site_line2;
      LinearLayout lySiteLine2 = ViewBindings.findChildViewById(rootView, id);
      if (lySiteLine2 == null) {
        break missingId;
      }

      id = R.id.ly_site_line3;
      LinearLayout lySiteLine3 = ViewBindings.findChildViewById(rootView, id);
      if (lySiteLine3 == null) {
        break missingId;
      }

      // This nav_view lookup expects a LinearLayout; the BottomNavigationView that the main screen
      // binds under the same id lives in a different hierarchy and is never searched here.
      id = R.id.nav_view;
      LinearLayout navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      id = R.id.tv_feedback_title;
      TextView tvFeedbackTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvFeedbackTitle == null) {
        break missingId;
      }

      id = R.id.tv_issue_details;
      TextView tvIssueDetails = ViewBindings.findChildViewById(rootView, id);
      if (tvIssueDetails == null) {
        break missingId;
      }

      id = R.id.tv_name_site1;
      TextView tvNameSite1 = ViewBindings.findChildViewById(rootView, id);
      if (tvNameSite1 == null) {
        break missingId;
      }

      id = R.id.tv_name_site2;
      TextView tvNameSite2 = ViewBindings.findChildViewById(rootView, id);
      if (tvNameSite2 == null) {
        break missingId;
      }

      id = R.id.tv_name_site3;
      TextView tvNameSite3 = ViewBindings.findChildViewById(rootView, id);
      if (tvNameSite3 == null) {
        break missingId;
      }

      id = R.id.tv_name_site4;
      TextView tvNameSite4 = ViewBindings.findChildViewById(rootView, id);
      if (tvNameSite4 == null) {
        break missingId;
      }

      id = R.id.tv_name_site5;
      TextView tvNameSite5 = ViewBindings.findChildViewById(rootView, id);
      if (tvNameSite5 == null) {
        break missingId;
      }

      // Reached only when all 32 child lookups have succeeded. The root cast is not checked until
      // this point, so a root that is not a ConstraintLayout throws ClassCastException only after
      // every child check has passed.
      return new ActivityFeedbackBinding((ConstraintLayout) rootView, btnSubmit, cardSite1,
          cardSite2, cardSite3, cardSite4, cardSite5, etIssueDetails, etOtherWebsite, flBottom,
          ivBack, ivFocusSite1, ivFocusSite2, ivFocusSite3, ivFocusSite4, ivFocusSite5, ivIconSite1,
          ivIconSite2, ivIconSite3, ivIconSite4, ivIconSite5, lyBenchmark, lySiteLine1, lySiteLine2,
          lySiteLine3, navView, tvFeedbackTitle, tvIssueDetails, tvNameSite1, tvNameSite2,
          tvNameSite3, tvNameSite4, tvNameSite5);
    }
    // getResourceName turns the numeric id into its package-qualified form, for example one ending
    // in id/card_site3, so the message names the view. The exception is a NullPointerException
    // even though nothing null was dereferenced.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
