/*
 * Hides the loading dialog, then shows an init-failure popup with the exception message, or empty
 * text if absent.
 */
package com.jallanix.sail.ui.diagnosis

import com.jallanix.sail.R

internal fun NetworkDiagnosisActivity.showInitFailure(e: Exception) {
    hideLoadingDialog()
    val message = if (e.message != null) e.message else ""
    popupMessage(
        getString(R.string.network_diagnosis_init_failed, message), false
    )
}
