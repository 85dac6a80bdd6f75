/*
 * Times a single HTTP(S) request and sums it up as an HttpTestResult: total, connect and TLS
 * latencies, status code, leaf certificate details and a UI-formatted error. testHttpRequest runs
 * on the IO dispatcher and opens the connection. For hosts set to skip verification it swaps in a
 * trust-all socket factory and hostname verifier. It then connects, reads the certificate and
 * reads the full body before computing latencies. Any exception ends in a failed result with
 * status -1 instead of propagating.
 */
package com.jallanix.sail.ui.diagnosis

import java.net.HttpURLConnection
import java.net.URL
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HttpConnectionTester {
    companion object {
        /**
         * Both timeouts are in milliseconds: five seconds to connect and fifteen to read.
         */
        private const val CONNECT_TIMEOUT = 5000
        private const val READ_TIMEOUT = 15000
    }

    suspend fun testHttpRequest(
        url: String,
        method: String = "GET",
        tlsSkipVerify: Boolean = false
    ): HttpTestResult = withContext(Dispatchers.IO) {
        val startTime = System.currentTimeMillis()
        var connectStartTime = 0L
        var connectEndTime = 0L
        var tlsStartTime = 0L
        var tlsEndTime = 0L
        // Declared outside the try so the catch block can disconnect a partly opened connection.
        var connection: HttpURLConnection? = null

        try {
            val urlObj = URL(url)
            connectStartTime = System.currentTimeMillis()
            connection = urlObj.openConnection() as HttpURLConnection

            connection.connectTimeout = CONNECT_TIMEOUT
            connection.readTimeout = READ_TIMEOUT
            connection.requestMethod = method
            // Redirects are not followed, so a 3xx reply is reported as is and counts as success,
            // since only codes from 400 fail.
            connection.instanceFollowRedirects = false

            // A host configured to skip verification is accepted whatever its certificate and name.
            if (tlsSkipVerify && connection is HttpsURLConnection) {
                connection.sslSocketFactory = SSLContext.getInstance("TLS")
                    .apply { init(null, arrayOf<TrustManager>(TrustAllManager), null) }.socketFactory
                connection.hostnameVerifier = HostnameVerifier { _, _ -> true }
            }

            // Measure TLS if HTTPS
            if (connection is HttpsURLConnection) {
                // The TLS start is taken right before connect(), so the TLS figure spans the whole
                // connect call, TCP handshake included.
                tlsStartTime = System.currentTimeMillis()
            }

            connection.connect()
            connectEndTime = System.currentTimeMillis()

            var certInfo: CertificateInfo? = null

            if (connection is HttpsURLConnection) {
                tlsEndTime = System.currentTimeMillis()
                try {
                    // The first server certificate is the peer's own; if the session has none, the
                    // catch below skips certificate info without failing the test.
                    val cert = connection.serverCertificates[0] as? X509Certificate
                    if (cert != null) {
                        val notBefore = cert.notBefore.time
                        val notAfter = cert.notAfter.time
                        val now = System.currentTimeMillis()
                        // Validity is checked against the device clock, with both ends inclusive.
                        val isValid = now in notBefore..notAfter

                        certInfo = CertificateInfo(
                            cert.subjectDN.name,
                            cert.issuerDN.name,
                            cert.notBefore.time,
                            cert.notAfter.time,
                            isValid,
                            cert.serialNumber.toString(),
                            cert.serialNumber.toString()
                        )
                    }
                } catch (e: SSLPeerUnverifiedException) {
                    // Peer certificates unavailable; continue without certificate info
                }
            } else {
                // Plain HTTP keeps the TLS end at zero, which later gives a TLS latency of 0.
                tlsEndTime = 0
            }

            val requestEndTime = System.currentTimeMillis()

            // Reading the status code waits for the response headers, so a read timeout or I/O
            // error here lands in the catch block.
            val statusCode = connection.responseCode
            val responseMessage = connection.responseMessage

            // The whole body is read so that the total latency includes the transfer; from 400 up
            // it is the error stream, which may be null.
            (if (statusCode >= 400) connection.errorStream else connection.inputStream)?.use { input ->
                input.readBytes()
            }

            val readEndTime = System.currentTimeMillis()

            val totalLatency = System.currentTimeMillis() - startTime
            // Connect latency counts from just before openConnection(), so it includes the
            // connection setup, e.g. a start of 1000 and an end of 1120 give 120 ms.
            val connectLatency = connectEndTime - connectStartTime
            val tlsLatency = if (tlsEndTime > 0) tlsEndTime - tlsStartTime else 0L
            
            connection.disconnect()

            // Success means a code below 400, and error text is set only from 400 up, e.g. 404
            // fails with a formatted "HTTP 404".
            HttpTestResult(
                success = statusCode < 400,
                latency = totalLatency,
                connectLatency = connectLatency,
                tlsLatency = tlsLatency,
                statusCode = statusCode,
                statusMessage = responseMessage,
                certificateInfo = certInfo,
                error = if (statusCode >= 400) ErrorFormatter.formatForUI("HTTP $statusCode", statusCode) else null
            )

        } catch (e: Exception) {
            // The connection is null when URL parsing or openConnection() threw.
            connection?.disconnect()
            val totalLatency = System.currentTimeMillis() - startTime
            // Latencies are reported only for phases that completed: a failure before connect()
            // returned gives connect and TLS latencies of 0.
            val connectLatency = if (connectEndTime > 0) connectEndTime - connectStartTime else 0L
            val tlsLatency = if (tlsEndTime > 0) tlsEndTime - tlsStartTime else 0L

            HttpTestResult(
                success = false,
                latency = totalLatency,
                connectLatency = connectLatency,
                tlsLatency = tlsLatency,
                statusCode = -1,
                statusMessage = null,
                certificateInfo = null,
                error = ErrorFormatter.formatForUI(e.message ?: "HTTP request failed")
            )
        }
    }

    /** Trusts every certificate; used only for hosts whose config sets tls_skip_verify. */
    private object TrustAllManager : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
        /**
         * No accepted issuers are advertised, and the empty check methods never throw, so every
         * chain passes.
         */
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
}
