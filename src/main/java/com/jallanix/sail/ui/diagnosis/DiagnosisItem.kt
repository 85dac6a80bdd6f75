/*
 * One diagnosis entry keyed by section and name, with an optional result.
 */
package com.jallanix.sail.ui.diagnosis

data class DiagnosisItem(
    val section: String,
    val name: String,
    val displayName: String,
    val result: TestResult? = null
)
