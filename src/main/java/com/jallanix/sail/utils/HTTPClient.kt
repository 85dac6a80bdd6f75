package com.jallanix.sail.utils

import android.os.Build
import java.io.Closeable
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Plain HTTP downloads (profiles, the diagnosis config) made outside the VPN. */
class HTTPClient : Closeable {

    private var connection: HttpURLConnection? = null

    /** The body of a GET on url; throws IOException unless the answer is 200. */
    fun getString(url: String): String {
        if (DebugNetworkConfig.forceHttpFailureForConfig) {
            throw IOException("forced failure (debug): $url")
        }
        val conn = URL(url).openConnection() as HttpURLConnection
        connection = conn
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        conn.setRequestProperty("User-Agent", getUserAgent())
        val code = conn.responseCode
        if (code != HttpURLConnection.HTTP_OK) {
            throw IOException("HTTP $code for $url")
        }
        return conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    override fun close() {
        connection?.disconnect()
        connection = null
    }

    companion object {
        private const val TIMEOUT_MS = 10_000

        @JvmStatic
        fun getUserAgent(): String = "Sail/1.4.0 (Android ${Build.VERSION.RELEASE})"
    }
}
