/*
 * Outcome of one TCP connect attempt; error is null only on success.
 */
package com.jallanix.sail.ui.diagnosis

data class TcpTestResult(
    val success: Boolean,
    val latency: Long,
    val error: String?
)
