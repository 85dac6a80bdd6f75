/*
 * View binding for the error-test screen, holding its case list and seven HTTP-status buttons.
 * bind finds the RecyclerView first and then each button, and stops at the first view that is
 * missing. inflate always inflates detached and attaches to the parent afterwards, so bind works
 * on the layout's own root whatever the caller asks for.
 */
package com.jallanix.sail.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jallanix.sail.R;

/**
 * Binding for activity_error_test. The root must be a LinearLayout holding the HTTP-code buttons
 * and the case list.
 */
public final class ActivityErrorTestBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final Button testHttp400Button;

  @NonNull
  public final Button testHttp401Button;

  @NonNull
  public final Button testHttp403Button;

  @NonNull
  public final Button testHttp404Button;

  @NonNull
  public final Button testHttp500Button;

  @NonNull
  public final Button testHttp502Button;

  @NonNull
  public final Button testHttp503Button;

  /**
   * Private: bind is the only way to create an instance, and it calls this only after all eight
   * views are found.
   */
  private ActivityErrorTestBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView recyclerView, @NonNull Button testHttp400Button, @NonNull Button testHttp401Button, @NonNull Button testHttp403Button, @NonNull Button testHttp404Button, @NonNull Button testHttp500Button, @NonNull Button testHttp502Button, @NonNull Button testHttp503Button) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
    this.testHttp400Button = testHttp400Button;
    this.testHttp401Button = testHttp401Button;
    this.testHttp403Button = testHttp403Button;
    this.testHttp404Button = testHttp404Button;
    this.testHttp500Button = testHttp500Button;
    this.testHttp502Button = testHttp502Button;
    this.testHttp503Button = testHttp503Button;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityErrorTestBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root stays detached, and the caller places it, for example with
    // setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityErrorTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes inflate return the layout root rather than the
    // parent.
    View root = inflater.inflate(R.layout.activity_error_test, parent, false);
    // Adding by hand keeps the attach step separate from bind; a null parent with attachToParent
    // true throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityErrorTestBinding bind(@NonNull View rootView) {
    // The id of the view being looked up is kept so a missing one can be reported.
    int id;
    // Any lookup that returns null breaks out of this block, and control falls through to the
    // throw.
    missingId: {
      id = R.id.recyclerView;
      // RecyclerView is looked up with the same generic search as the buttons; the declared type
      // of the local decides the result type.
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.testHttp400Button;
      Button testHttp400Button = ViewBindings.findChildViewById(rootView, id);
      if (testHttp400Button == null) {
        break missingId;
      }

      id = R.id.testHttp401Button;
      Button testHttp401Button = ViewBindings.findChildViewById(rootView, id);
      if (testHttp401Button == null) {
        break missingId;
      }

      id = R.id.testHttp403Button;
      Button testHttp403Button = ViewBindings.findChildViewById(rootView, id);
      if (testHttp403Button == null) {
        break missingId;
      }

      id = R.id.testHttp404Button;
      Button testHttp404Button = ViewBindings.findChildViewById(rootView, id);
      if (testHttp404Button == null) {
        break missingId;
      }

      id = R.id.testHttp500Button;
      Button testHttp500Button = ViewBindings.findChildViewById(rootView, id);
      if (testHttp500Button == null) {
        break missingId;
      }

      id = R.id.testHttp502Button;
      Button testHttp502Button = ViewBindings.findChildViewById(rootView, id);
      if (testHttp502Button == null) {
        break missingId;
      }

      id = R.id.testHttp503Button;
      Button testHttp503Button = ViewBindings.findChildViewById(rootView, id);
      if (testHttp503Button == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a layout whose root is another view type fails here
      // with ClassCastException.
      return new ActivityErrorTestBinding((LinearLayout) rootView, recyclerView, testHttp400Button, testHttp401Button, testHttp403Button, testHttp404Button, testHttp500Button, testHttp502Button, testHttp503Button);
    }
    // The resource name gives the full name of the id that was still set when the lookup failed,
    // so the message names the exact view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
