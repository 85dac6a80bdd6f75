package com.jallanix.sail.utils

import org.json.JSONArray
import org.json.JSONObject

/** Reads a field of a (possibly absent) JSON object, falling back to a default. */
object JsonUtils {

    fun parseJsonIntValue(json: JSONObject?, key: String, default: Int): Int =
        if (json != null && json.has(key)) json.optInt(key, default) else default

    /** Returns the default when the key is absent or null; other values as their text. */
    fun parseJsonStringValue(json: JSONObject?, key: String, default: String?): String =
        (if (json == null || json.isNull(key)) default else json.optString(key, default))!!

    fun parseJsonObject(json: JSONObject?, key: String, default: JSONObject?): JSONObject? =
        json?.optJSONObject(key) ?: default

    fun parseJsonArray(json: JSONObject?, key: String): JSONArray? = json?.optJSONArray(key)
}
