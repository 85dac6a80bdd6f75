/*
 * Resolves a domain on one given Network by running an A query and then an AAAA query through
 * DnsResolver, each adapted to a suspending call, and merges both answer lists. The error comes
 * from the A query if it failed, otherwise from AAAA, and success depends only on whether any
 * address came back.
 */
package com.jallanix.sail.ui.diagnosis

import android.net.DnsResolver
import android.net.Network

import java.net.InetAddress

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor

/**
 * Native DNS Tester - Uses android.net.DnsResolver
 *
 * Resolves A and AAAA records on the given network via DnsResolver.query().
 * The first query error (A before AAAA) is reported.
 */
class NativeDnsTester(private val network: Network) : DnsTester {

    /**
     * The two queries run one after the other, so latency is roughly the sum of both round trips.
     */
    override suspend fun resolveWithSystemDns(domain: String): DnsTestResult {
        val startTime = System.currentTimeMillis()
        val records = mutableListOf<DNSRecord>()

        // Query A records
        val aResult = queryRecordType(domain, DnsResolver.TYPE_A)
        records.addAll(aResult.records)
        var firstError: String? = if (!aResult.success && aResult.error != null) aResult.error else null
        val aFailed = !aResult.success && aResult.error != null

        // Query AAAA records
        val aaaaResult = queryRecordType(domain, DnsResolver.TYPE_AAAA)
        records.addAll(aaaaResult.records)
        // An AAAA error is kept only when the A query gave none: if A fails with 'DNS error code:
        // 2', that message stays even when AAAA also fails.
        if (firstError == null && !aaaaResult.success && aaaaResult.error != null && !aFailed) {
            firstError = aaaaResult.error
        }

        val endTime = System.currentTimeMillis()

        return DnsTestResult(
            success = records.isNotEmpty(),
            latency = endTime - startTime,
            records = records,
            error = firstError
        )
    }

    /**
     * The callback resumes the continuation once, with either the answer or an error;
     * FLAG_NO_RETRY disables resolver retries, and callbacks run on the IO dispatcher's executor.
     */
    private suspend fun queryRecordType(domain: String, recordType: Int): RecordQueryResult =
        suspendCoroutine { continuation ->
            DnsResolver.getInstance().query(
                network,
                domain,
                recordType,
                DnsResolver.FLAG_NO_RETRY,
                Dispatchers.IO.asExecutor(),
                null, // No cancellation signal
                object : DnsResolver.Callback<Collection<InetAddress>> {
                    override fun onAnswer(answer: Collection<InetAddress>, rcode: Int) {
                        // A response code of 0 means no error; any other code yields no records
                        // and an error string naming the code.
                        if (rcode == 0) {
                            // The label follows the requested type rather than the address itself,
                            // and TTL is set to zero.
                            val records = answer.map {
                                DNSRecord(
                                    if (recordType == DnsResolver.TYPE_A) "A" else "AAAA",
                                    0L,
                                    it.hostAddress ?: ""
                                )
                            }
                            continuation.resume(RecordQueryResult(true, records, null))
                        } else {
                            continuation.resume(RecordQueryResult(false, emptyList(), "DNS error code: $rcode"))
                        }
                    }

                    override fun onError(error: DnsResolver.DnsException) {
                        continuation.resume(RecordQueryResult(false, emptyList(), error.message ?: "DNS resolution failed"))
                    }
                }
            )
        }
}
