/*
 * Carries one HTTP test's outcome: success, total, connect and TLS latency, status, certificate
 * and error.
 */
package com.jallanix.sail.ui.diagnosis

data class HttpTestResult(
    val success: Boolean,
    val latency: Long,
    val connectLatency: Long,
    val tlsLatency: Long,
    val statusCode: Int,
    val statusMessage: String?,
    val certificateInfo: CertificateInfo?,
    val error: String?
)
