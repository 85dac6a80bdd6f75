package com.jallanix.sail.ktx

import android.view.View

/** Which window inset a view's margin follows. */
enum class InsetsType { TOP, BOTTOM }

/** One view's inset rule: its margin becomes the inset plus visualSpacingDp. */
data class InsetsConfig(
    val targetView: View,
    val type: InsetsType,
    val visualSpacingDp: Float,
    val tag: String,
    val logCutoutInfo: Boolean,
)
