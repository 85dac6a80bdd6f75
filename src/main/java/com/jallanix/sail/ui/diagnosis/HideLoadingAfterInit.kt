/*
 * Dismisses the loading dialog once initialization has finished; nothing else happens.
 */
package com.jallanix.sail.ui.diagnosis

internal fun NetworkDiagnosisActivity.hideLoadingAfterInit() {
    hideLoadingDialog()
}
