/*
 * Resolves a domain through the system resolver on the IO dispatcher and times the lookup. Each
 * returned address becomes an A or AAAA record with a TTL of zero.
 */
package com.jallanix.sail.ui.diagnosis

import java.net.InetAddress
import java.net.UnknownHostException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Legacy DNS Tester - Uses java.net.InetAddress
 *
 * Limitations:
 * - Does NOT support custom DNS servers (uses system DNS)
 * - Limited to A/AAAA record queries only
 */
class LegacyDnsTester : DnsTester {

    override suspend fun resolveWithSystemDns(domain: String): DnsTestResult = withContext(Dispatchers.IO) {
        val startTime = System.currentTimeMillis()
        val records = mutableListOf<DNSRecord>()

        try {
            val addresses = InetAddress.getAllByName(domain)
            val endTime = System.currentTimeMillis()

            for (addr in addresses) {
                // A 4-byte address is IPv4 and becomes A; any other length, such as a 16-byte IPv6
                // address, becomes AAAA.
                val type = if (addr.address.size == 4) "A" else "AAAA"
                records.add(DNSRecord(type, 0L, addr.hostAddress ?: ""))
            }

            DnsTestResult(
                success = records.isNotEmpty(),
                latency = endTime - startTime,
                records = records,
                error = null
            )
        } catch (e: UnknownHostException) {
            // Only UnknownHostException is caught, so any other exception propagates to the
            // caller; latency here still counts the failed attempt.
            val endTime = System.currentTimeMillis()
            DnsTestResult(
                success = false,
                latency = endTime - startTime,
                records = emptyList(),
                error = e.message ?: "Unknown host"
            )
        }
    }
}
