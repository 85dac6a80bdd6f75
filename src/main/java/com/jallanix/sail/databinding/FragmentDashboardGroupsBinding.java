/*
 * Binds fragment_dashboard_groups, a CoordinatorLayout root with a RecyclerView under the id
 * container and a TextView under statusText. Callers either inflate, which creates the view tree
 * and passes its root to bind, or call bind on a root they already hold; both paths return the
 * same kind of fully populated object.
 */
package com.jallanix.sail.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jallanix.sail.R;

public final class FragmentDashboardGroupsBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final RecyclerView container;

  @NonNull
  public final TextView statusText;

  private FragmentDashboardGroupsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull RecyclerView container, @NonNull TextView statusText) {
    this.rootView = rootView;
    this.container = container;
    this.statusText = statusText;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDashboardGroupsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDashboardGroupsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_dashboard_groups, parent, false);
    // Adding here rather than through inflate keeps root as the inflated view; attachToParent true
    // with a null parent fails on addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDashboardGroupsBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view for the error below.
    int id;
    missingId: {
      id = R.id.container;
      // The target type is inferred from the variable, so a view with this id that is not a
      // RecyclerView fails with ClassCastException rather than taking the missing-view path.
      RecyclerView container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // Reached only when both lookups succeeded; the root cast fails if bind is given a view that
      // is not a CoordinatorLayout.
      return new FragmentDashboardGroupsBinding((CoordinatorLayout) rootView, container,
          statusText);
    }
    // getResourceName returns "package:type/entry", e.g. "com.jallanix.sail:id/container". An id
    // unknown to the resources throws Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
