/*
 * Describes one host to probe: its address, the paths to request and whether TLS checks are
 * skipped.
 */
package com.jallanix.sail.ui.diagnosis

data class HostConfig(
    val name: String,
    val host: String,
    val port: Int,
    val scheme: String,
    val paths: List<String>?,
    val expectedCidrs: List<String>? = null,
    val retries: Int = 1,
    val tlsSkipVerify: Boolean = false
)
