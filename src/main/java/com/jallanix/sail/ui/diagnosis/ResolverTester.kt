/*
 * Runs system-DNS lookups for each host in a resolver config and reports one TestResult per host
 * through the callback. On Android Q and later the lookups are bound to the active network through
 * NativeDnsTester, and older versions use LegacyDnsTester. Resolver types other than "system" are
 * logged and skipped without any callback.
 */
package com.jallanix.sail.ui.diagnosis

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import com.jallanix.sail.logger.ALog

class ResolverTester(
    private val context: Context,
    private val config: ResolverConfig,
    private val callback: (TestResult) -> Unit,
) {
    suspend fun test() {
        if (config.type != "system") {
            ALog.getInstance().w(TAG, "Resolver ${config.name} has type=${config.type}, only 'system' is supported, skipping...")
            return
        }

        val tester: DnsTester = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // With no active network the method returns before any lookup, so the callback
            // receives nothing at all.
            val activeNetwork = cm.activeNetwork ?: return
            NativeDnsTester(activeNetwork)
        } else {
            LegacyDnsTester()
        }

        // A null hosts list means no lookups and no callbacks; otherwise each host yields exactly
        // one callback, in list order.
        config.hosts?.forEach { host ->
            val result = tester.resolveWithSystemDns(host)
            // An error is ERROR whether or not records came with it; no records and no error is
            // a WARNING.
            val status = when {
                result.error != null -> TestStatus.ERROR
                result.records.isEmpty() -> TestStatus.WARNING
                else -> TestStatus.SUCCESS
            }

            // For example, host "example.com" in a config named "primary" is reported as
            // "example.com (primary)".
            val name = "$host (${config.name})"
            val resultText = if (result.success) {
                "Resolved: ${result.records.joinToString(", ") { it.ipAddress }} (${result.latency}ms)"
            } else {
                "Failed: ${result.error ?: "No records"}"
            }
            val errorCode = if (!result.success) "DNS_ERROR" else null
            val payload = result.records.joinToString(",") { "${it.type}:${it.ipAddress}" }

            callback(
                TestResult(
                    name = name,
                    status = status,
                    resultText = resultText,
                    errorCode = errorCode,
                    payload = payload,
                ),
            )
        }
    }

    companion object {
        private const val TAG = "[VPN]/ResolverTester"
    }
}
