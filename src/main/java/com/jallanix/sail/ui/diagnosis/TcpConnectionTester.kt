/*
 * Times a plain TCP connect to host:port on the IO dispatcher and turns the outcome into a
 * TcpTestResult. Failures come back as result values with a message rather than being thrown.
 */
package com.jallanix.sail.ui.diagnosis

import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TcpConnectionTester {
    suspend fun testConnection(host: String, port: Int): TcpTestResult {
        return withContext(Dispatchers.IO) {
            val start = System.currentTimeMillis()
            try {
                val socket = Socket()
                socket.soTimeout = CONNECT_TIMEOUT
                // The connect blocks for up to 5000 ms; going past that throws
                // SocketTimeoutException, which is handled separately below.
                socket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT)
                // Latency includes the host lookup done when InetSocketAddress is built, as well
                // as the handshake.
                val latency = System.currentTimeMillis() - start
                socket.close()
                TcpTestResult(success = true, latency = latency, error = null)
            } catch (e: SocketTimeoutException) {
                val latency = System.currentTimeMillis() - start
                TcpTestResult(success = false, latency = latency, error = "Connection timeout")
            } catch (e: Exception) {
                val latency = System.currentTimeMillis() - start
                TcpTestResult(success = false, latency = latency, error = e.message ?: "Connection failed")
            }
        }
    }

    companion object {
        private const val CONNECT_TIMEOUT = 5000
    }
}
