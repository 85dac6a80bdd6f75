package com.jallanix.sail.ui.diagnosis

/**
 * One system DNS lookup. Latency is in milliseconds; error is null when no query failed.
 */
data class DnsTestResult(
    val success: Boolean,
    val latency: Long,
    val records: List<DNSRecord>,
    val error: String?
)
