/*
 * Sends an HTTP request through the libbox HTTP client on the IO dispatcher and summarises it as
 * an HttpTestResult. Success depends only on whether the response body can be read. On an
 * exception, a status code is parsed out of the message by extractStatusCode, and the message and
 * code go to ErrorFormatter for display text. The client is closed in finally on both paths.
 */
package com.jallanix.sail.ui.diagnosis

import com.jallanix.sail.ktx.unwrap
import io.nekohasekai.libbox.HTTPClient
import io.nekohasekai.libbox.Libbox
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class VpnHttpTester {
    /**
     * Tries the patterns in order and returns the first three-digit capture within 100..599. For
     * example, "server returned HTTP 403" matches the first pattern and gives 403, while "HTTP
     * 999" is out of range, so the later patterns are tried. Returns -1 when nothing qualifies.
     */
    fun extractStatusCode(errorMessage: String): Int {
        val patterns = listOf(
            Regex("HTTP (\\d{3})"),
            Regex("(\\d{3}) Forbidden"),
            Regex("(\\d{3}) (?:Error|Failed)"),
        )
        for (pattern in patterns) {
            val match = pattern.find(errorMessage)
            if (match != null) {
                val code = match.groupValues[1].toIntOrNull()
                if (code != null && code in 100..599) return code
            }
        }
        return -1
    }

    suspend fun testHttpRequest(
        url: String,
        method: String = "GET",
        headers: Map<String, String>? = null,
    ): HttpTestResult {
        return withContext(Dispatchers.IO) {
            var client: HTTPClient? = null
            val start = System.currentTimeMillis()
            try {
                client = Libbox.newHTTPClient()
                client.modernTLS()
                val request = client.newRequest()
                request.setURL(url)
                request.setMethod(method)
                headers?.forEach { (key, value) -> request.setHeader(key, value) }
                val response = request.execute()
                val latency = System.currentTimeMillis() - start
                // A failure while reading the body becomes null, which marks the result
                // unsuccessful instead of reaching the outer catch.
                val content = try { response.content?.unwrap } catch (_: Exception) {
                    null
                }
                HttpTestResult(
                    success = content != null,
                    latency = latency,
                    startedAt = 0,
                    closedAt = 0,
                    statusCode = 200,
                    status = if (content != null) "OK" else "Unknown",
                    error = null,
                    friendlyError = null,
                )
            } catch (e: Exception) {
                val latency = System.currentTimeMillis() - start
                val errMsg = e.message ?: "HTTP request failed"
                val statusCode = extractStatusCode(errMsg)
                HttpTestResult(
                    success = false,
                    latency = latency,
                    startedAt = 0,
                    closedAt = 0,
                    statusCode = statusCode,
                    status = null,
                    error = null,
                    friendlyError = ErrorFormatter.formatForUI(errMsg, statusCode),
                )
            } finally {
                // The client stays null if newHTTPClient itself threw, so the safe call then skips
                // closing.
                client?.close()
            }
        }
    }

}
