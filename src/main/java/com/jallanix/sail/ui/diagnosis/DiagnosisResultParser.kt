/*
 * Turns diagnosis output into TestStatus values and display text by two separate paths that keep
 * no state between calls. parseCallbackUpdate handles one live item update, reading a status
 * string and a payload that may or may not be JSON. parseFinalReport reads a whole JSON report
 * grouped into "resolvers", "hosts" and "apis", and passes each item through parseTestResult. Both
 * paths share parseStatus for status mapping. Bad JSON falls back to fixed text or the raw
 * payload, or is logged and skipped.
 */
package com.jallanix.sail.ui.diagnosis

import com.jallanix.sail.logger.ALog
import org.json.JSONException
import org.json.JSONObject

/**
 * Parser for diagnosis callback results.
 */
class DiagnosisResultParser {

    companion object {
        private const val TAG = "[VPN]/DiagnosisResultParser"
    }

    /**
     * Parse a single item update from a diagnosis callback.
     * @param section The section category (e.g., "resolvers", "hosts", "apis")
     * @param name The item name
     * @param status The status string ("success", "failed", etc.)
     * @param payload The JSON payload
     * @return Parsed result or null if section or name is blank
     */
    fun parseCallbackUpdate(
        section: String?,
        name: String?,
        status: String?,
        payload: String?
    ): ParsedUpdate? {
        // Blank or missing identifiers give null, so the caller can drop the update instead of
        // storing it under an empty key.
        if (section.isNullOrBlank() || name.isNullOrBlank()) return null

        // The result text depends on status: success and error read the payload, while the other
        // states use fixed text.
        val testStatus = parseStatus(status)
        val resultText = when (testStatus) {
            TestStatus.PENDING -> "--"
            TestStatus.TESTING -> "Testing..."
            TestStatus.SUCCESS -> parseSuccessText(payload)
            TestStatus.ERROR -> parseErrorText(payload)
            TestStatus.WARNING -> "Warning"
        }

        // An error code is only looked up for ERROR, so a successful payload that happens to carry
        // a "code" field leaves errorCode null.
        return ParsedUpdate(
            section,
            name,
            testStatus,
            resultText,
            if (testStatus == TestStatus.ERROR) parseErrorCode(payload) else null
        )
    }

    /**
     * Parse status string to TestStatus enum.
     */
    private fun parseStatus(status: String?): TestStatus {
        // Matching ignores case, so "PASSED" becomes "passed" and maps to SUCCESS. Any value not
        // listed falls back to PENDING.
        if (status.isNullOrBlank()) return TestStatus.PENDING
        return when (status.lowercase()) {
            "testing", "running", "in_progress" -> TestStatus.TESTING
            "success", "passed", "ok" -> TestStatus.SUCCESS
            "failed", "error", "fail" -> TestStatus.ERROR
            else -> TestStatus.PENDING
        }
    }

    /**
     * Parse success result to display text.
     */
    private fun parseSuccessText(payloadJson: String?): String {
        if (payloadJson.isNullOrBlank()) return "OK"

        return try {
            val json = JSONObject(payloadJson)
            // A JSON object without "message" shows "OK".
            json.optString("message", "OK")
        } catch (_: Exception) {
            // A payload that is not JSON is shown raw, cut to 50 characters plus "...". An
            // 80-character string becomes 53 characters.
            if (payloadJson.length > 50) {
                payloadJson.substring(0, 50) + "..."
            } else {
                payloadJson
            }
        }
    }

    /**
     * Parse error result to display text.
     */
    private fun parseErrorText(payloadJson: String?): String {
        if (payloadJson.isNullOrBlank()) return "ERROR"

        return try {
            val json = JSONObject(payloadJson)
            val errorMsg = json.optString("error", "ERROR")
            val errorCode = json.optString("code", "")
            // Only the "code" field reaches the text, so {"code":"503"} shows "ERROR 503" and an
            // object without a code shows "ERROR".
            if (errorCode.isNotBlank()) {
                "ERROR $errorCode"
            } else {
                "ERROR"
            }
        } catch (_: Exception) {
            // Non-JSON text containing a slash, such as "dns/timeout", is shown as "Error
            // dns/timeout". Other plain text collapses to "ERROR".
            if (payloadJson.contains("/")) {
                "Error $payloadJson"
            } else {
                "ERROR"
            }
        }
    }

    /**
     * Parse error code from payload.
     */
    private fun parseErrorCode(payloadJson: String?): String? {
        if (payloadJson.isNullOrBlank()) return null

        return try {
            val json = JSONObject(payloadJson)
            // A JSON object without "code" gives null here.
            json.optString("code", null)
        } catch (_: Exception) {
            // This uses the same slash rule as parseErrorText, so a non-JSON payload shown in the
            // error text is also kept as the code.
            if (payloadJson.contains("/")) payloadJson else null
        }
    }

    /**
     * Parse complete final report JSON.
     */
    fun parseFinalReport(jsonReport: String): Map<String, Map<String, TestResult>> {
        // Only sections present in the report appear as keys. A section value that is not an
        // object throws JSONException, which skips that section and the ones after it but keeps
        // those already parsed.
        val results = mutableMapOf<String, Map<String, TestResult>>()

        try {
            val json = JSONObject(jsonReport)

            // Parse resolvers
            if (json.has("resolvers")) {
                val resolvers = json.getJSONObject("resolvers")
                results["resolvers"] = parseResolversResults(resolvers)
            }

            // Parse hosts
            if (json.has("hosts")) {
                val hosts = json.getJSONObject("hosts")
                results["hosts"] = parseHostsResults(hosts)
            }

            // Parse apis
            if (json.has("apis")) {
                val apis = json.getJSONObject("apis")
                results["apis"] = parseApisResults(apis)
            }

        } catch (e: JSONException) {
            ALog.getInstance().e(TAG, "Failed to parse final report: ${e.message}")
        }

        return results
    }

    private fun parseResolversResults(resolversObj: JSONObject): Map<String, TestResult> {
        val results = mutableMapOf<String, TestResult>()
        // Each item is parsed on its own. One item that is not an object is logged and left out
        // without stopping the rest of the section.
        val keys = resolversObj.keys()

        while (keys.hasNext()) {
            val key = keys.next()
            try {
                val resultObj = resolversObj.getJSONObject(key)
                results[key] = parseTestResult(resultObj)
            } catch (e: Exception) {
                ALog.getInstance().w(TAG, "Failed to parse resolver result for $key: ${e.message}")
            }
        }

        return results
    }

    private fun parseHostsResults(hostsObj: JSONObject): Map<String, TestResult> {
        val results = mutableMapOf<String, TestResult>()
        val keys = hostsObj.keys()

        while (keys.hasNext()) {
            val key = keys.next()
            try {
                val resultObj = hostsObj.getJSONObject(key)
                results[key] = parseTestResult(resultObj)
            } catch (e: Exception) {
                ALog.getInstance().w(TAG, "Failed to parse host result for $key: ${e.message}")
            }
        }

        return results
    }

    private fun parseApisResults(apisObj: JSONObject): Map<String, TestResult> {
        val results = mutableMapOf<String, TestResult>()
        val keys = apisObj.keys()

        while (keys.hasNext()) {
            val key = keys.next()
            try {
                val resultObj = apisObj.getJSONObject(key)
                results[key] = parseTestResult(resultObj)
            } catch (e: Exception) {
                ALog.getInstance().w(TAG, "Failed to parse api result for $key: ${e.message}")
            }
        }

        return results
    }

    private fun parseTestResult(resultObj: JSONObject): TestResult {
        // A missing status defaults to "pending", which maps to PENDING.
        val status = parseStatus(resultObj.optString("status", "pending"))
        val resultRaw = resultObj.optString("result", "--")
        // With a null fallback, an absent error_code or payload stays null instead of becoming
        // empty text.
        val errorCode = resultObj.optString("error_code", null)
        val payload = resultObj.optString("payload", null)

        val resultText = formatResultText(resultRaw, status)

        return TestResult(
            status = status,
            resultText = resultText,
            errorCode = errorCode,
            payload = payload
        )
    }

    /**
     * Format result text based on status.
     */
    private fun formatResultText(text: String, status: TestStatus): String {
        return when (status) {
            TestStatus.SUCCESS -> if (text.isBlank()) "OK" else text
            // Raw error text gets a prefix, so "timeout" becomes "Error timeout". Blank text shows
            // "ERROR".
            TestStatus.ERROR -> if (text.isBlank()) "ERROR" else "Error $text"
            // For WARNING, TESTING and PENDING the raw "result" text is ignored and fixed labels
            // are shown.
            TestStatus.WARNING -> "WARNING"
            TestStatus.TESTING -> "Testing..."
            TestStatus.PENDING -> "--"
        }
    }
}
