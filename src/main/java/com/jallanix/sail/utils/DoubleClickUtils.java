/*
 * Flags repeated clicks on one view within a time window, using a static last-click time and view
 * id that all callers share.
 */
package com.jallanix.sail.utils;

import android.view.View;

public class DoubleClickUtils {
  private static long mLastClickTime;

  private static int mLastClickViewId;

  private static final long DIFF = 1000;

  public static boolean isFastDoubleClick(View v, long diff) {
    boolean isDoubleClick = false;
    int clickViewId = v.getId();
    long now = System.currentTimeMillis();
    long delta = now - mLastClickTime;
    // A rejected click keeps the old timestamp, so clicks at 0, 900 and 1800 ms with a 1000 ms
    // window give false, true, false.
    if (Math.abs(delta) < diff && (clickViewId == mLastClickViewId)) {
      isDoubleClick = true;
    } else {
      mLastClickTime = now;
      mLastClickViewId = clickViewId;
    }
    return isDoubleClick;
  }

  public static boolean isFastDoubleClick(View v){
    return isFastDoubleClick(v, DIFF);
  }
}
