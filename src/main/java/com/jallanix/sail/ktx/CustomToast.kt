/*
 * Shows a toast built around a padded, coloured TextView in place of the system toast layout,
 * centred on the screen.
 */
package com.jallanix.sail.ktx

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast

/** A toast whose background tells a success (green) from a failure (red). */
object CustomToast {
    fun show(context: Context, message: String, duration: Int, success: Boolean) {
        // Converts 12dp to pixels: density 2.0 gives 24px, and 2.75 gives 33px after truncation.
        val padding = (12 * context.resources.displayMetrics.density).toInt()
        val text = TextView(context).apply {
            this.text = message
            setTextColor(Color.WHITE)
            // Opaque ARGB colours; the Long literals are converted with toInt because they exceed
            // Int's positive range.
            setBackgroundColor(if (success) 0xFF2E7D32.toInt() else 0xFFC62828.toInt())
            setPadding(padding, padding, padding, padding)
        }
        Toast(context).apply {
            this.duration = duration
            view = text
            setGravity(Gravity.CENTER, 0, 0)
        }.show()
    }
}
