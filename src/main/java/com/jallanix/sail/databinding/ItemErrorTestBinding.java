/*
 * Binds the views of R.layout.item_error_test, rooted in a MaterialCardView with one Button and
 * five TextViews, to final fields. A caller inflates through either inflate overload, both of
 * which end in bind, or passes an existing root to bind directly. bind checks the six child IDs in
 * order and returns an instance only when every one is found. The first miss throws a
 * NullPointerException naming that ID.
 */
package com.jallanix.sail.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.jallanix.sail.R;

/**
 * {@link androidx.viewbinding.ViewBinding ViewBinding}の実装クラス
 *
 * <p>レイアウトファイル{@code R.layout.item_error_test}用
 *
 * @see #inflate(LayoutInflater)
 * @see #inflate(LayoutInflater, ViewGroup, boolean)
 * @see #bind(View)
 */
public final class ItemErrorTestBinding implements ViewBinding {
  /** このバインディングのルートビュー */
  @NonNull private final MaterialCardView rootView;

  /** ID: {@code R.id.testButton} */
  @NonNull public final Button testButton;

  /** ID: {@code R.id.testCanRetryText} */
  @NonNull public final TextView testCanRetryText;

  /** ID: {@code R.id.testDescriptionText} */
  @NonNull public final TextView testDescriptionText;

  /** ID: {@code R.id.testErrorCodeText} */
  @NonNull public final TextView testErrorCodeText;

  /** ID: {@code R.id.testErrorTypeText} */
  @NonNull public final TextView testErrorTypeText;

  /** ID: {@code R.id.testNameText} */
  @NonNull public final TextView testNameText;

  /**
   * Private, so bind is the only creator. Five parameters share the TextView type, so their order
   * must match the call in bind, or text would land in the wrong view without any compile error.
   */
  private ItemErrorTestBinding(@NonNull MaterialCardView rootView, @NonNull Button testButton,
      @NonNull TextView testCanRetryText, @NonNull TextView testDescriptionText,
      @NonNull TextView testErrorCodeText, @NonNull TextView testErrorTypeText,
      @NonNull TextView testNameText) {
    this.rootView = rootView;
    this.testButton = testButton;
    this.testCanRetryText = testCanRetryText;
    this.testDescriptionText = testDescriptionText;
    this.testErrorCodeText = testErrorCodeText;
    this.testErrorTypeText = testErrorTypeText;
    this.testNameText = testNameText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * このクラスからレイアウトを展開します。
   *
   * @param inflater このクラスのレイアウトを展開する{@linkplain LayoutInflater inflater}
   * @return バインドされたフィールドと階層を持つ新しいインスタンス
   */
  @NonNull
  public static ItemErrorTestBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): there is no parent to derive layout params from, and
    // the root is returned detached.
    return inflate(inflater, null, false);
  }

  /**
   * このクラスから新しいレイアウトを展開し、指定された親にオプションでアタッチします。
   *
   * @param inflater このクラスのレイアウトを展開する{@linkplain LayoutInflater inflater}
   * @param parent 展開するレイアウトの親
   * @param attachToParent {@code true}の場合、新しいレイアウトを{@code parent}にアタッチします
   * @return バインドされたフィールドと階層を持つ新しいインスタンス
   */
  @NonNull
  public static ItemErrorTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params. attachToRoot stays false so the inflater
    // returns the card root, which is then added by hand when attachToParent is true; that case
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.item_error_test, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attaching, so if a child is missing, the exception is thrown while the card
    // already sits in parent.
    return bind(root);
  }

  /**
   * 指定された{@code view}からバインドされたフィールドを建てます。 {@code view}がこのクラスのレイアウトと一致しない場合、{@link
   * NullPointerException}がスローされます。
   *
   * @param rootView バインドするレイアウトのルートビュー
   * @return バインドされたフィールドと階層を持つ新しいインスタンス
   */
  @NonNull
  public static ItemErrorTestBinding bind(@NonNull View rootView) {
    // Holds the ID currently being looked up. After a break it is the first one not found, for
    // example R.id.testNameText when only that view is absent.
    int id;
    missingId: {
      id = R.id.testButton;
      Button testButton = ViewBindings.findChildViewById(rootView, id);
      if (testButton == null) {
        break missingId;
      }

      id = R.id.testCanRetryText;
      TextView testCanRetryText = ViewBindings.findChildViewById(rootView, id);
      if (testCanRetryText == null) {
        break missingId;
      }

      id = R.id.testDescriptionText;
      TextView testDescriptionText = ViewBindings.findChildViewById(rootView, id);
      if (testDescriptionText == null) {
        break missingId;
      }

      id = R.id.testErrorCodeText;
      TextView testErrorCodeText = ViewBindings.findChildViewById(rootView, id);
      if (testErrorCodeText == null) {
        break missingId;
      }

      id = R.id.testErrorTypeText;
      TextView testErrorTypeText = ViewBindings.findChildViewById(rootView, id);
      if (testErrorTypeText == null) {
        break missingId;
      }

      id = R.id.testNameText;
      TextView testNameText = ViewBindings.findChildViewById(rootView, id);
      if (testNameText == null) {
        break missingId;
      }

      // The MaterialCardView cast runs last, after all six lookups succeed, so a root of another
      // class fails here with ClassCastException.
      return new ItemErrorTestBinding((MaterialCardView) rootView, testButton, testCanRetryText,
          testDescriptionText, testErrorCodeText, testErrorTypeText, testNameText);
    }
    // For a missing testButton, getResourceName gives com.jallanix.sail:id/testButton, which the
    // message below appends.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
