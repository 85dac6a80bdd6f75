package com.jallanix.sail.ui.diagnosis

/**
 * Resolves a domain through the system DNS. LegacyDnsTester uses InetAddress, NativeDnsTester
 * uses android.net.DnsResolver on a given network.
 */
interface DnsTester {
    suspend fun resolveWithSystemDns(domain: String): DnsTestResult
}
