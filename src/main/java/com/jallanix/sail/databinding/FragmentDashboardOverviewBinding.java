/*
 * Binds fragment_dashboard_overview, a CoordinatorLayout root holding eighteen views: three
 * MaterialCardViews, two RecyclerViews, a NestedScrollView, two LinearLayouts, a SwitchMaterial
 * and nine TextViews. inflate creates the tree from the layout and hands its root to bind; bind
 * resolves every id in the same order as the fields and only then constructs the object, so a
 * caller never sees a partly filled binding. The fields are public and final, so a fragment reads
 * them directly and cannot reassign them; getRoot returns the view bind was given.
 */
package com.jallanix.sail.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.jallanix.sail.R;

public final class FragmentDashboardOverviewBinding implements ViewBinding {
  /**
   * The layout's root, kept private and exposed through getRoot, which returns it as a
   * CoordinatorLayout.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialCardView clashModeCard;

  /**
   * clashModeList and profileList are separate RecyclerViews; each needs its own adapter and
   * layout manager from the caller, as nothing here sets one.
   */
  @NonNull
  public final RecyclerView clashModeList;

  /**
   * Under the id container this layout has a NestedScrollView, while the groups layout uses the
   * same id for a RecyclerView, so each binding casts to its own type.
   */
  @NonNull
  public final NestedScrollView container;

  @NonNull
  public final TextView downlinkText;

  @NonNull
  public final TextView downlinkTotalText;

  @NonNull
  public final TextView goroutinesText;

  @NonNull
  public final TextView inboundConnectionsText;

  @NonNull
  public final TextView memoryText;

  @NonNull
  public final TextView outboundConnectionsText;

  @NonNull
  public final MaterialCardView profileCard;

  @NonNull
  public final RecyclerView profileList;

  @NonNull
  public final LinearLayout statusContainer;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final MaterialCardView systemProxyCard;

  @NonNull
  public final SwitchMaterial systemProxySwitch;

  @NonNull
  public final LinearLayout trafficContainer;

  @NonNull
  public final TextView uplinkText;

  @NonNull
  public final TextView uplinkTotalText;

  /**
   * Private: instances come only from bind, which has already checked every argument against null.
   */
  private FragmentDashboardOverviewBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialCardView clashModeCard, @NonNull RecyclerView clashModeList,
      @NonNull NestedScrollView container, @NonNull TextView downlinkText,
      @NonNull TextView downlinkTotalText, @NonNull TextView goroutinesText,
      @NonNull TextView inboundConnectionsText, @NonNull TextView memoryText,
      @NonNull TextView outboundConnectionsText, @NonNull MaterialCardView profileCard,
      @NonNull RecyclerView profileList, @NonNull LinearLayout statusContainer,
      @NonNull TextView statusText, @NonNull MaterialCardView systemProxyCard,
      @NonNull SwitchMaterial systemProxySwitch, @NonNull LinearLayout trafficContainer,
      @NonNull TextView uplinkText, @NonNull TextView uplinkTotalText) {
    // Assignments only; no view is checked or changed here, so every argument must already be
    // non-null.
    this.rootView = rootView;
    this.clashModeCard = clashModeCard;
    this.clashModeList = clashModeList;
    this.container = container;
    this.downlinkText = downlinkText;
    this.downlinkTotalText = downlinkTotalText;
    this.goroutinesText = goroutinesText;
    this.inboundConnectionsText = inboundConnectionsText;
    this.memoryText = memoryText;
    this.outboundConnectionsText = outboundConnectionsText;
    this.profileCard = profileCard;
    this.profileList = profileList;
    this.statusContainer = statusContainer;
    this.statusText = statusText;
    this.systemProxyCard = systemProxyCard;
    this.systemProxySwitch = systemProxySwitch;
    this.trafficContainer = trafficContainer;
    this.uplinkText = uplinkText;
    this.uplinkTotalText = uplinkTotalText;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDashboardOverviewBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root's layout_ attributes have no parent to build LayoutParams from;
    // use the three-argument form when a container is known.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDashboardOverviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so inflate returns the new root itself, which bind needs;
    // attaching is done separately below.
    View root = inflater.inflate(R.layout.fragment_dashboard_overview, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true, since it is used directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDashboardOverviewBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view for the error below.
    int id;
    missingId: {
      id = R.id.clashModeCard;
      // findChildViewById searches the children of rootView and their descendants, and its generic
      // result takes the variable's type, so a view with this id of another class throws
      // ClassCastException instead of breaking out.
      MaterialCardView clashModeCard = ViewBindings.findChildViewById(rootView, id);
      if (clashModeCard == null) {
        break missingId;
      }

      id = R.id.clashModeList;
      RecyclerView clashModeList = ViewBindings.findChildViewById(rootView, id);
      if (clashModeList == null) {
        break missingId;
      }

      id = R.id.container;
      NestedScrollView container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      // If clashModeCard, clashModeList and container are found but downlinkText is not, id holds
      // R.id.downlinkText when the break runs, so the message names that view and the fourteen
      // later ones are never looked up.
      id = R.id.downlinkText;
      TextView downlinkText = ViewBindings.findChildViewById(rootView, id);
      if (downlinkText == null) {
        break missingId;
      }

      id = R.id.downlinkTotalText;
      TextView downlinkTotalText = ViewBindings.findChildViewById(rootView, id);
      if (downlinkTotalText == null) {
        break missingId;
      }

      id = R.id.goroutinesText;
      TextView goroutinesText = ViewBindings.findChildViewById(rootView, id);
      if (goroutinesText == null) {
        break missingId;
      }

      id = R.id.inboundConnectionsText;
      TextView inboundConnectionsText = ViewBindings.findChildViewById(rootView, id);
      if (inboundConnectionsText == null) {
        break missingId;
      }

      id = R.id.memoryText;
      TextView memoryText = ViewBindings.findChildViewById(rootView, id);
      if (memoryText == null) {
        break missingId;
      }

      id = R.id.outboundConnectionsText;
      TextView outboundConnectionsText = ViewBindings.findChildViewById(rootView, id);
      if (outboundConnectionsText == null) {
        break missingId;
      }

      id = R.id.profileCard;
      MaterialCardView profileCard = ViewBindings.findChildViewById(rootView, id);
      if (profileCard == null) {
        break missingId;
      }

      id = R.id.profileList;
      RecyclerView profileList = ViewBindings.findChildViewById(rootView, id);
      if (profileList == null) {
        break missingId;
      }

      id = R.id.statusContainer;
      LinearLayout statusContainer = ViewBindings.findChildViewById(rootView, id);
      if (statusContainer == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.systemProxyCard;
      MaterialCardView systemProxyCard = ViewBindings.findChildViewById(rootView, id);
      if (systemProxyCard == null) {
        break missingId;
      }

      id = R.id.systemProxySwitch;
      SwitchMaterial systemProxySwitch = ViewBindings.findChildViewById(rootView, id);
      if (systemProxySwitch == null) {
        break missingId;
      }

      id = R.id.trafficContainer;
      LinearLayout trafficContainer = ViewBindings.findChildViewById(rootView, id);
      if (trafficContainer == null) {
        break missingId;
      }

      id = R.id.uplinkText;
      TextView uplinkText = ViewBindings.findChildViewById(rootView, id);
      if (uplinkText == null) {
        break missingId;
      }

      id = R.id.uplinkTotalText;
      TextView uplinkTotalText = ViewBindings.findChildViewById(rootView, id);
      if (uplinkTotalText == null) {
        break missingId;
      }

      // Reached only after all eighteen lookups succeed; the cast of rootView is the last check
      // and throws ClassCastException if bind was handed a root of another class.
      return new FragmentDashboardOverviewBinding((CoordinatorLayout) rootView, clashModeCard,
          clashModeList, container, downlinkText, downlinkTotalText, goroutinesText,
          inboundConnectionsText, memoryText, outboundConnectionsText, profileCard, profileList,
          statusContainer, statusText, systemProxyCard, systemProxySwitch, trafficContainer,
          uplinkText, uplinkTotalText);
    }
    // Yields a name such as "com.jallanix.sail:id/uplinkText". The exception type is
    // NullPointerException even though the cause is a layout mismatch.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
