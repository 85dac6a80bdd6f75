/*
 * Binds the views of R.layout.fragment_qrcode_dialog to final fields: a CoordinatorLayout root
 * holding a BottomSheetDragHandleView, an ImageView and a FrameLayout. Both inflate overloads end
 * in bind. bind looks up the three child views in order and builds an instance only when all are
 * found. The first missing ID raises a NullPointerException naming its resource.
 */
package com.jallanix.sail.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomsheet.BottomSheetDragHandleView;
import com.jallanix.sail.R;

/**
 * {@link androidx.viewbinding.ViewBinding ViewBinding}の実装クラス
 *
 * <p>レイアウトファイル{@code R.layout.fragment_qrcode_dialog}用
 *
 * @see #inflate(LayoutInflater)
 * @see #inflate(LayoutInflater, ViewGroup, boolean)
 * @see #bind(View)
 */
public final class FragmentQrcodeDialogBinding implements ViewBinding {
  /** このバインディングのルートビュー */
  @NonNull private final CoordinatorLayout rootView;

  /** ID: {@code R.id.drag_handle} */
  @NonNull public final BottomSheetDragHandleView dragHandle;

  /** ID: {@code R.id.qr_code} */
  @NonNull public final ImageView qrCode;

  /** ID: {@code R.id.qrcode_layout} */
  @NonNull public final FrameLayout qrcodeLayout;

  private FragmentQrcodeDialogBinding(@NonNull CoordinatorLayout rootView,
      @NonNull BottomSheetDragHandleView dragHandle, @NonNull ImageView qrCode,
      @NonNull FrameLayout qrcodeLayout) {
    this.rootView = rootView;
    this.dragHandle = dragHandle;
    this.qrCode = qrCode;
    this.qrcodeLayout = qrcodeLayout;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * このクラスからレイアウトを展開します。
   *
   * @param inflater このクラスのレイアウトを展開する{@linkplain LayoutInflater inflater}
   * @return バインドされたフィールドと階層を持つ新しいインスタンス
   */
  @NonNull
  public static FragmentQrcodeDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent to derive layout params from and returns the root detached, for the
    // caller to place.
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
  public static FragmentQrcodeDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false, so the inflater returns the CoordinatorLayout itself rather than
    // the parent. When attachToParent is true, parent must be non-null, or addView below throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.fragment_qrcode_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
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
  public static FragmentQrcodeDialogBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before searching, so a break leaves id at the missing view. For a layout
    // lacking qr_code, the message ends with com.jallanix.sail:id/qr_code.
    missingId: {
      id = R.id.drag_handle;
      // The lookup takes its type from the target variable. A view with this ID that is not a
      // BottomSheetDragHandleView fails with ClassCastException rather than taking the
      // missing-view path.
      BottomSheetDragHandleView dragHandle = ViewBindings.findChildViewById(rootView, id);
      if (dragHandle == null) {
        break missingId;
      }

      id = R.id.qr_code;
      ImageView qrCode = ViewBindings.findChildViewById(rootView, id);
      if (qrCode == null) {
        break missingId;
      }

      id = R.id.qrcode_layout;
      FrameLayout qrcodeLayout = ViewBindings.findChildViewById(rootView, id);
      if (qrcodeLayout == null) {
        break missingId;
      }

      // The cast to CoordinatorLayout happens only after all three lookups succeed, so a different
      // root type fails here with ClassCastException.
      return new FragmentQrcodeDialogBinding((CoordinatorLayout) rootView, dragHandle, qrCode,
          qrcodeLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
