/*
 * Holds two dialog helpers. commonDialogBuilder returns a builder that has not been shown yet,
 * preset with the error title, the message and an OK button that only closes it. showCustomDialog
 * shows a custom confirm dialog at once; each of its two buttons dismisses it and then passes the
 * message to the matching callback.
 */
package com.jallanix.sail.ktx

import android.app.Dialog
import android.content.Context
import android.widget.TextView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.jallanix.sail.R

fun Context.commonDialogBuilder(message: String): MaterialAlertDialogBuilder {
    return MaterialAlertDialogBuilder(this)
        .setTitle(R.string.error_title)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, null)
}

fun showCustomDialog(
    context: Context,
    message: String,
    cancelCallback: ((String) -> Unit)?,
    confirmCallback: ((String) -> Unit)?,
) {
    val dialog = Dialog(context)
    dialog.setContentView(R.layout.dialog_custom_confirm)
    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    dialog.findViewById<TextView>(R.id.tv_customdlg_message).text = message
    dialog.findViewById<TextView>(R.id.tv_customdlg_cancel).setOnClickListener {
        dialog.dismiss()
        cancelCallback?.invoke(message)
    }
    dialog.findViewById<TextView>(R.id.tv_customdlg_confirm).setOnClickListener {
        dialog.dismiss()
        confirmCallback?.invoke(message)
    }
    // Back and outside taps cannot close it, so the cancel and confirm buttons are the only ways
    // out.
    dialog.setCancelable(false)
    dialog.show()
}
