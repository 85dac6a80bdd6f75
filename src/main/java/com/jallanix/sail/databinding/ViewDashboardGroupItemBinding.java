/*
 * Holds typed references to the views of the dashboard group item layout: a card holding name,
 * status and type labels and a selected-state container. Callers get an instance from inflate,
 * which inflates the layout and hands its root to bind, or they call bind directly on a view that
 * is already inflated. bind resolves each child id once and fails at once if any is absent, so the
 * public fields of a returned binding are never null.
 */
package com.jallanix.sail.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.jallanix.sail.R;

public final class ViewDashboardGroupItemBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialCardView itemCard;

  @NonNull
  public final TextView itemName;

  @NonNull
  public final TextView itemStatus;

  @NonNull
  public final TextView itemType;

  @NonNull
  public final LinearLayout selectedView;

  private ViewDashboardGroupItemBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView itemCard, @NonNull TextView itemName, @NonNull TextView itemStatus,
      @NonNull TextView itemType, @NonNull LinearLayout selectedView) {
    this.rootView = rootView;
    this.itemCard = itemCard;
    this.itemName = itemName;
    this.itemStatus = itemStatus;
    this.itemType = itemType;
    this.selectedView = selectedView;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewDashboardGroupItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no container layout params and comes back
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewDashboardGroupItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so LayoutInflater can build matching layout params, and attaching
    // is done separately below; parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.view_dashboard_group_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewDashboardGroupItemBinding bind(@NonNull View rootView) {
    // The id of the view being looked up is kept so a missing one can be reported.
    MaterialCardView itemCard = (MaterialCardView) rootView;

    // itemCard, taken just above, is the root itself, so itemCard and getRoot() are the same view,
    // and a root that is not a MaterialCardView throws ClassCastException before any lookup.
    int id;
    missingId: {
      // The first missing id leaves the block, so when several views are absent only the first in
      // this order, item_name, item_status, item_type, selected_view, is reported.
      id = R.id.item_name;
      TextView itemName = ViewBindings.findChildViewById(rootView, id);
      if (itemName == null) {
        break missingId;
      }

      id = R.id.item_status;
      TextView itemStatus = ViewBindings.findChildViewById(rootView, id);
      if (itemStatus == null) {
        break missingId;
      }

      id = R.id.item_type;
      TextView itemType = ViewBindings.findChildViewById(rootView, id);
      if (itemType == null) {
        break missingId;
      }

      id = R.id.selected_view;
      LinearLayout selectedView = ViewBindings.findChildViewById(rootView, id);
      if (selectedView == null) {
        break missingId;
      }

      return new ViewDashboardGroupItemBinding((MaterialCardView) rootView, itemCard, itemName,
          itemStatus, itemType, selectedView);
    }
    // getResourceName expands the int id into its full name, e.g. com.jallanix.sail:id/item_status
    // when the status label is the one missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
