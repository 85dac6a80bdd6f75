/*
 * Holds one resolved DNS answer: record type, TTL and IP address.
 */
package com.jallanix.sail.ui.diagnosis

data class DNSRecord(
    val type: String,
    val ttl: Long,
    val ipAddress: String
)
