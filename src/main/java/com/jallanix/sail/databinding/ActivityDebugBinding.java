/*
 * View binding for the debug screen. bind looks up each of the eight buttons by id under the root
 * and keeps them, with the root, in final fields. inflate inflates the layout detached, then adds
 * it to the parent itself when asked, so bind always receives the layout's own root. If the layout
 * lacks any of these ids, bind throws NullPointerException naming the first missing one, checked
 * in the order the fields are declared.
 */
package com.jallanix.sail.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jallanix.sail.R;

/**
 * Binding for activity_debug. The root must be a LinearLayout holding the eight debug buttons.
 */
public final class ActivityDebugBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button scanVPNButton;

  @NonNull
  public final Button testConfigFallbackButton;

  @NonNull
  public final Button testErrorButton;

  @NonNull
  public final Button testSceneInfoFailureButton;

  @NonNull
  public final Button testSentryEventButton;

  @NonNull
  public final Button testSentryExceptionButton;

  @NonNull
  public final Button testSentryMessageButton;

  @NonNull
  public final Button testStrategyListFailureButton;

  /**
   * Private: instances come only from bind, once every view has been found.
   */
  private ActivityDebugBinding(@NonNull LinearLayout rootView, @NonNull Button scanVPNButton, @NonNull Button testConfigFallbackButton, @NonNull Button testErrorButton, @NonNull Button testSceneInfoFailureButton, @NonNull Button testSentryEventButton, @NonNull Button testSentryExceptionButton, @NonNull Button testSentryMessageButton, @NonNull Button testStrategyListFailureButton) {
    this.rootView = rootView;
    this.scanVPNButton = scanVPNButton;
    this.testConfigFallbackButton = testConfigFallbackButton;
    this.testErrorButton = testErrorButton;
    this.testSceneInfoFailureButton = testSceneInfoFailureButton;
    this.testSentryEventButton = testSentryEventButton;
    this.testSentryExceptionButton = testSentryExceptionButton;
    this.testSentryMessageButton = testSentryMessageButton;
    this.testStrategyListFailureButton = testStrategyListFailureButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the result is detached and the layout root gets no layout params
   * from a parent.
   */
  @NonNull
  public static ActivityDebugBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must not be null: addView is then called on it.
   */
  @NonNull
  public static ActivityDebugBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns the layout root itself; with true it would
    // return parent, and bind would search the wrong view.
    View root = inflater.inflate(R.layout.activity_debug, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDebugBinding bind(@NonNull View rootView) {
    // The id of the view being looked up is kept so a missing one can be reported.
    int id;
    // A break skips the return at the end of this block, so reaching the lines after the block
    // means one lookup failed.
    missingId: {
      id = R.id.scanVPNButton;
      // findChildViewById searches only below the root, so the root's own id is never matched.
      Button scanVPNButton = ViewBindings.findChildViewById(rootView, id);
      if (scanVPNButton == null) {
        break missingId;
      }

      id = R.id.testConfigFallbackButton;
      Button testConfigFallbackButton = ViewBindings.findChildViewById(rootView, id);
      if (testConfigFallbackButton == null) {
        break missingId;
      }

      id = R.id.testErrorButton;
      Button testErrorButton = ViewBindings.findChildViewById(rootView, id);
      if (testErrorButton == null) {
        break missingId;
      }

      id = R.id.testSceneInfoFailureButton;
      Button testSceneInfoFailureButton = ViewBindings.findChildViewById(rootView, id);
      if (testSceneInfoFailureButton == null) {
        break missingId;
      }

      id = R.id.testSentryEventButton;
      Button testSentryEventButton = ViewBindings.findChildViewById(rootView, id);
      if (testSentryEventButton == null) {
        break missingId;
      }

      id = R.id.testSentryExceptionButton;
      Button testSentryExceptionButton = ViewBindings.findChildViewById(rootView, id);
      if (testSentryExceptionButton == null) {
        break missingId;
      }

      id = R.id.testSentryMessageButton;
      Button testSentryMessageButton = ViewBindings.findChildViewById(rootView, id);
      if (testSentryMessageButton == null) {
        break missingId;
      }

      id = R.id.testStrategyListFailureButton;
      Button testStrategyListFailureButton = ViewBindings.findChildViewById(rootView, id);
      if (testStrategyListFailureButton == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; any other root type fails here
      // with ClassCastException.
      return new ActivityDebugBinding((LinearLayout) rootView, scanVPNButton, testConfigFallbackButton, testErrorButton, testSceneInfoFailureButton, testSentryEventButton, testSentryExceptionButton, testSentryMessageButton, testStrategyListFailureButton);
    }
    // getResourceName gives the id's full package:type/name form, such as
    // com.jallanix.sail:id/testErrorButton, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
