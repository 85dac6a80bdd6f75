/*
 * Handles the final report string first, then stops the running network diagnosis.
 */
package com.jallanix.sail.ui.diagnosis

internal fun NetworkDiagnosisActivity.handleReportAndStop(result: String) {
    handleFinalReport(result)
    stopNetworkDiagnosis()
}
