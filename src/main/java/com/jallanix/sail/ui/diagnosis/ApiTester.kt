/*
 * Runs one HTTP check described by an ApiConfig on the IO dispatcher and reports the outcome to
 * the callback as a TestResult. test() builds a libbox client with modern TLS, sends the request,
 * times it, hashes the body with SHA-256 and, when a schema is set, checks the body's JSON against
 * it. A schema mismatch gives WARNING, a thrown exception gives ERROR, and the client is closed
 * either way.
 */
package com.jallanix.sail.ui.diagnosis

import com.jallanix.sail.ktx.unwrap
import io.nekohasekai.libbox.HTTPClient
import io.nekohasekai.libbox.Libbox
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ApiTester(
    private val config: ApiConfig,
    private val callback: (TestResult) -> Unit
) {
    companion object {
        private const val TAG = "[VPN]/ApiTester"
        private const val API_TIMEOUT = 20_000
        /**
         * This cap counts characters of the decoded content, not bytes, because take runs before
         * UTF-8 encoding.
         */
        private const val MAX_RESPONSE_SIZE = 512 * 1024
        private const val MAX_ERROR_SNIPPET = 160
    }

    suspend fun test() = withContext(Dispatchers.IO) {
        val start = System.currentTimeMillis()

        var client: HTTPClient? = null
        try {
            client = Libbox.newHTTPClient().apply {
                modernTLS()
            }

            val request = client.newRequest().apply {
                setURL(config.url)
                setMethod(config.method.ifEmpty { "GET" })
                config.headers?.forEach { (k, v) -> setHeader(k, v) }
                // The body template is not sent with the request.
                config.bodyTemplate?.length
            }

            val response = request.execute()
            // Timing starts before the client is created, so latency includes client setup as well
            // as the round trip.
            val latency = System.currentTimeMillis() - start
            val statusCode = 200
            val body = response.content?.unwrap
                ?.take(MAX_RESPONSE_SIZE)
                ?.toByteArray(StandardCharsets.UTF_8)
                ?: ByteArray(0)

            // An empty body gives an empty hash, and the payload keeps only the first 16 of the 64
            // hex characters.
            val hash = if (body.isNotEmpty()) {
                MessageDigest.getInstance("SHA-256").let { md ->
                    md.update(body)
                    md.digest().joinToString("") { "%02x".format(it) }
                }
            } else ""

            // Validity defaults to true when no schema is set or the body is empty, so only a
            // non-empty body checked against a schema can produce WARNING.
            val schemaValid = config.expectSchema?.let { schema ->
                if (body.isNotEmpty()) validateJsonSchema(String(body, StandardCharsets.UTF_8), schema)
                else true
            } ?: true

            val snippet = if (!schemaValid) {
                String(body, StandardCharsets.UTF_8).take(MAX_ERROR_SNIPPET)
            } else null

            val status = if (!schemaValid) TestStatus.WARNING else TestStatus.SUCCESS
            val detail = snippet?.let { "schema mismatch" }

            val statusMessage = when (status) {
                TestStatus.SUCCESS -> "API OK (${latency}ms)"
                TestStatus.ERROR -> detail ?: "API failed"
                TestStatus.WARNING -> "Schema mismatch"
                TestStatus.PENDING -> "pending..."
                TestStatus.TESTING -> "testing..."
            }

            callback(
                TestResult(
                    name = config.name,
                    status = status,
                    resultText = statusMessage,
                    errorCode = if (status != TestStatus.SUCCESS) "API_ERROR" else null,
                    payload = "latency=${latency},statusCode=${statusCode},schemaValid=${schemaValid},hash=${hash.take(16)}"
                )
            )

        } catch (e: Exception) {
            val end = System.currentTimeMillis()
            val errMsg = e.message?.take(MAX_ERROR_SNIPPET) ?: "API request failed"
            // The code infers the status only from the message text: any message containing 403
            // reports 403, and every other message reports -1.
            val statusCode = if (e.message?.contains("403") == true) 403 else -1

            callback(
                TestResult(
                    name = config.name,
                    status = TestStatus.ERROR,
                    resultText = "API failed: $errMsg",
                    errorCode = "API_EXCEPTION",
                    payload = "latency=${end - start},statusCode=$statusCode"
                )
            )
        } finally {
            // If newHTTPClient threw, client is still null, so nothing is closed.
            client?.close()
        }
    }

    /**
     * An empty schema passes without parsing, while a body that is not a JSON object fails.
     */
    private fun validateJsonSchema(json: String, schema: Map<String, Any>): Boolean {
        if (schema.isEmpty()) return true
        return try {
            val jsonObject = JSONObject(json)
            val map = jsonToMap(jsonObject)
            checkMap(map, schema)
        } catch (_: Exception) { false }
    }

    /**
     * Nested objects become nested maps, but arrays become their JSON text, so a schema cannot
     * check inside arrays.
     */
    private fun jsonToMap(json: JSONObject): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = json.get(key)
            map[key] = when (value) {
                is JSONObject -> jsonToMap(value)
                is JSONArray -> value.toString()
                else -> value
            }
        }
        return map
    }

    private fun checkMap(data: Map<String, Any>, schema: Map<String, Any>): Boolean {
        for ((key, value) in schema) {
            // A key holding JSON null still counts as present, because org.json returns its NULL
            // sentinel instead of Kotlin null.
            if (data[key] == null) return false
            // A map-valued schema entry requires a map in the data and is checked recursively,
            // while any other value only requires the key to be present. For example, schema
            // {data:{id:0}} passes {data:{id:5}} but fails {data:[1]}.
            val sub = value as? Map<String, Any>
            if (sub != null) {
                val subData = data[key] as? Map<String, Any> ?: return false
                if (!checkMap(subData, sub)) return false
            }
        }
        return true
    }
}
