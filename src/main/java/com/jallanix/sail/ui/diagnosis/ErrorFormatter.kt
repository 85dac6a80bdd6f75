package com.jallanix.sail.ui.diagnosis

import java.util.Locale

/**
 * Turns an HTTP test error into a short text for the diagnosis screen. A 4xx or 5xx status code,
 * given or found in the message, wins; otherwise common exception texts are mapped, and any
 * other message is returned as it is.
 */
object ErrorFormatter {

    /**
     * Marks a call that has no HTTP status code, such as an exception before any response.
     */
    private const val NO_STATUS_CODE = -1

    /**
     * A code in the message itself: "HTTP 403 Forbidden", or HttpURLConnection's "Server
     * returned HTTP response code: 500 for URL: ...".
     */
    private val STATUS_IN_MESSAGE = Regex("""(?:HTTP|response code:)\s*(\d{3})\b""", RegexOption.IGNORE_CASE)

    fun formatForUI(message: String, statusCode: Int = NO_STATUS_CODE): String {
        val text = message.lowercase(Locale.ROOT)
        val code = if (statusCode != NO_STATUS_CODE) statusCode
        else STATUS_IN_MESSAGE.find(message)?.groupValues?.get(1)?.toInt() ?: NO_STATUS_CODE
        return when {
            code in 400..499 -> "${clientErrorText(code)} (HTTP $code)"
            code in 500..599 -> "${serverErrorText(code)} (HTTP $code)"
            // Checked before TLS, so "SSL handshake timed out" reads as a timeout.
            "timed out" in text || "timeout" in text -> "Connection timed out"
            "refused" in text -> "Connection refused"
            "unable to resolve host" in text || "unknown host" in text ||
                "no address associated" in text || "name or service not known" in text -> "Unknown host"
            "ssl" in text || "tls" in text || "certif" in text || "handshake" in text ||
                "pkix" in text || "not verified" in text -> "TLS/certificate error"
            else -> message
        }
    }

    private fun clientErrorText(statusCode: Int): String = when (statusCode) {
        400 -> "Bad request"
        401 -> "Unauthorized"
        403 -> "Access denied"
        404 -> "Not found"
        408 -> "Request timed out"
        429 -> "Too many requests"
        else -> "Client error"
    }

    private fun serverErrorText(statusCode: Int): String = when (statusCode) {
        502 -> "Bad gateway"
        503 -> "Service unavailable"
        504 -> "Gateway timeout"
        else -> "Server error"
    }
}
