package com.jallanix.sail.ktx

import android.view.View
import java.lang.ref.WeakReference

/** Which window inset a view's margin follows. */
enum class InsetsType { TOP, BOTTOM }

/**
 * One view's inset rule: its margin becomes the inset plus visualSpacingDp. The target is held
 * weakly, since it is a child of the map's weak key and would otherwise keep that key alive.
 */
data class InsetsConfig(
    val targetView: WeakReference<View>,
    val type: InsetsType,
    val visualSpacingDp: Float,
    val tag: String,
    val logCutoutInfo: Boolean,
)
