/*
 * Adds a View extension that reports a fast repeated click by delegating to DoubleClickUtils.
 */
package com.jallanix.sail.utils

import android.view.View

/**
 * 判断连续点击
 */
fun View.doubleClick(): Boolean {
    // Passes the receiver view and returns DoubleClickUtils' Boolean unchanged.
    return DoubleClickUtils.isFastDoubleClick(this)
}
