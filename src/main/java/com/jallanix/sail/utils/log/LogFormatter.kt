package com.jallanix.sail.utils.log

import org.json.JSONArray
import org.json.JSONObject

/** Builds the JSON text of each JsonLogger entry. */
object LogFormatter {

    fun formatLog(
        level: LogLevel,
        tag: String,
        message: String,
        data: Any?,
        throwable: Throwable?,
        tagPrefix: String,
    ): String {
        val json = JSONObject()
            .put("timestamp", System.currentTimeMillis())
            .put("level", level.name)
            .put("tag", "$tagPrefix/$tag")
            .put("message", message)
        if (data != null) json.put("data", toJson(data))
        if (throwable != null) {
            json.put("error", JSONObject()
                .put("type", throwable.javaClass.name)
                .put("message", throwable.message ?: "")
                .put("stackTrace", throwable.stackTraceToString()))
        }
        return json.toString()
    }

    fun formatHttpRequest(request: HttpRequestInfo, tagPrefix: String): String =
        JSONObject()
            .put("timestamp", request.timestamp)
            .put("level", LogLevel.DEBUG.name)
            .put("tag", "$tagPrefix/HttpConnection")
            .put("type", "http_request")
            .put("requestId", request.requestId)
            .put("method", request.method)
            .put("url", request.url)
            .put("headers", toJson(request.headers))
            .put("body", toJson(request.body))
            .toString()

    fun formatHttpResponse(response: HttpResponseInfo, tagPrefix: String): String =
        JSONObject()
            .put("timestamp", response.timestamp)
            .put("tag", "$tagPrefix/HttpConnection")
            .put("type", "http_response")
            .put("requestId", response.requestId)
            .put("statusCode", response.statusCode)
            .put("durationMs", response.duration)
            .put("headers", toJson(response.headers))
            .put("body", toJson(response.body))
            .toString()

    /** Maps, lists and JSON text become nested JSON, so LogFilter can mask their keys. */
    private fun toJson(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is JSONObject, is JSONArray -> value
        is Map<*, *> -> JSONObject().also { json ->
            value.forEach { (k, v) -> json.put(k.toString(), toJson(v)) }
        }
        is Collection<*> -> JSONArray(value.map { toJson(it) })
        is String -> runCatching { JSONObject(value) }.getOrDefault(value)
        is Number, is Boolean -> value
        else -> value.toString()
    }
}
