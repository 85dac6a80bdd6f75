/*
 * One diagnostic result row; timestamp defaults to creation time in epoch milliseconds.
 */
package com.jallanix.sail.ui.diagnosis

data class TestResult(
    val name: String = "",
    val status: TestStatus,
    val resultText: String,
    val errorCode: String? = null,
    val payload: String? = null,
    val timestamp: Long = System.currentTimeMillis(),
)
