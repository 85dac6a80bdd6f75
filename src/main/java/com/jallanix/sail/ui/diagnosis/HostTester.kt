/*
 * Probes one configured host on the IO dispatcher and reports each outcome through the callback,
 * so the callback runs on that IO thread rather than on the caller's. With no paths it makes a
 * single TCP connection attempt and emits one result. With paths it issues one GET per path, in
 * list order, and emits one result per path. The only overall outcome is a logged warning when no
 * path succeeded.
 */
package com.jallanix.sail.ui.diagnosis

import android.content.Context
import com.jallanix.sail.constant.Status
import com.jallanix.sail.logger.ALog
import com.jallanix.sail.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each call to test() builds fresh testers, so one instance can be tested more than once.
 */
class HostTester(
    private val context: Context,
    private val config: HostConfig,
    private val callback: (TestResult) -> Unit
) {
    companion object {
        private const val TAG = "[VPN]/HostTester"
    }

    suspend fun test() {
        withContext(Dispatchers.IO) {
            isVpnEnabled()

            // Null and empty path lists are treated alike and fall back to a plain TCP check of
            // host and port.
            if (config.paths == null || config.paths.isEmpty()) {
                val tcpTester = TcpConnectionTester()
                val tcpResult = tcpTester.testConnection(config.host, config.port)
                
                callback(
                    TestResult(
                        name = config.name,
                        status = if (tcpResult.success) TestStatus.SUCCESS else TestStatus.ERROR,
                        resultText = if (tcpResult.success) {
                            "TCP connected (${tcpResult.latency}ms)"
                        } else {
                            "TCP failed: ${tcpResult.error}"
                        },
                        errorCode = if (!tcpResult.success) "TCP_ERROR" else null,
                        payload = "latency=${tcpResult.latency}"
                    )
                )
            } else {
                var attemptCount = 0
                var successCount = 0
                var lastError: String? = null
                
                for (path in config.paths) {
                    attemptCount++
                    val normalizedPath = if (path.isBlank()) "" else path
                    val url = "${config.scheme}://${config.host}:${config.port}$normalizedPath"
                    
                    val tester = HttpConnectionTester()
                    val result = tester.testHttpRequest(url, "GET", config.tlsSkipVerify)

                    if (result.success) {
                        successCount++
                    } else if (lastError == null) {
                        lastError = result.error
                    }

                    // Success text shows the code and total latency, e.g. "HTTP 200 (42ms)".
                    val message = if (result.success) {
                        "HTTP ${result.statusCode} (${result.latency}ms)"
                    } else {
                        if (result.statusCode > 0) {
                            "${result.error} (${result.latency}ms)"
                        } else {
                            "${result.error} (${result.latency}ms)"
                        }
                    }

                    callback(
                        TestResult(
                            name = config.name,
                            status = if (result.success) TestStatus.SUCCESS else TestStatus.ERROR,
                            resultText = message,
                            errorCode = if (!result.success) "HTTP_ERROR" else null,
                            payload = "status=${result.statusCode},latency=${result.latency},connect=${result.connectLatency},tls=${result.tlsLatency},path=$path"
                        )
                    )
                }
                
                // The warning is written once, after the loop, and only when no path succeeded.
                if (successCount == 0 && attemptCount > 0) {
                    ALog.getInstance().w(TAG, "<test> All paths failed for ${config.name}, last error: $lastError")
                }
            }
        }
    }

    /**
     * Any exception while reading the activity's service status is logged and reported as not
     * started.
     */
    private fun isVpnEnabled(): Boolean {
        return try {
            MainActivity.mInstance.serviceStatus.value == Status.Started
        } catch (e: Exception) {
            ALog.getInstance().w(TAG, "Failed to check VPN status: ${e.message}")
            false
        }
    }
}
