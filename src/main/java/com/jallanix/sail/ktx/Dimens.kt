/*
 * Converts dp to pixels using the system density, which is read once; dp2px rounds up, for example
 * 7.875 to 8.
 */
package com.jallanix.sail.ktx

import android.content.res.Resources
import kotlin.math.ceil

private val density = Resources.getSystem().displayMetrics.density

fun dp2pxf(dpValue: Int): Float {
    return dpValue * density
}

fun dp2px(dpValue: Int): Int {
    return ceil(dp2pxf(dpValue)).toInt()
}
