/*
 * Stops the diagnosis, then shows a failure popup containing the exception's message, or empty
 * text when it has none.
 */
package com.jallanix.sail.ui.diagnosis

import com.jallanix.sail.R

internal fun NetworkDiagnosisActivity.showDiagnosisFailure(e: Exception) {
    stopNetworkDiagnosis()
    val message = if (e.message != null) e.message else ""
    popupMessage(
        getString(R.string.network_diagnosis_failed, message), false
    )
}
