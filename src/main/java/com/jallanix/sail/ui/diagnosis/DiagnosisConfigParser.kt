/*
 * Turns a JSON text into a DiagnosisConfig and checks its required fields. parseConfig builds one
 * JSONObject and passes it to three section parsers. Those parsers share helpers for string
 * arrays, headers and nested schemas. Missing or empty sections and optional lists come back as
 * null, never as empty lists. Parse errors surface as JsonParseException, while validateConfig
 * works on the built object and reports a bad field by returning false instead of throwing.
 */
package com.jallanix.sail.ui.diagnosis

import org.json.JSONException
import org.json.JSONObject

/**
 * 诊断配置解析器
 *
 * 负责将JSON字符串解析为DiagnosisConfig对象，并提供验证功能
 */
class DiagnosisConfigParser {

    fun parseConfig(jsonString: String): DiagnosisConfig {
        try {
            val jsonObject = JSONObject(jsonString)

            return DiagnosisConfig(
                resolvers = parseResolvers(jsonObject),
                hosts = parseHosts(jsonObject),
                apis = parseApis(jsonObject)
            )
        } catch (e: JSONException) {
            // Every JSONException is wrapped here, including a missing required key or a wrongly
            // typed value in any single item, so one bad entry rejects the whole config.
            throw JsonParseException("Failed to parse config JSON: ${e.message}", e)
        }
    }

    private fun parseResolvers(jsonObject: JSONObject): List<ResolverConfig>? {
        // A missing key and an empty array both yield null, but a value that is not an array makes
        // getJSONArray throw.
        if (!jsonObject.has("resolvers")) return null
        val array = jsonObject.getJSONArray("resolvers")
        if (array.length() == 0) return null

        return List(array.length()) { i ->
            val item = array.getJSONObject(i)
            ResolverConfig(
                name = item.getString("name"),
                type = item.getString("type"),
                endpoint = item.getString("endpoint"),
                protocol = item.getString("protocol"),
                hosts = parseStringArray(item, "hosts")
            )
        }
    }

    private fun parseHosts(jsonObject: JSONObject): List<HostConfig>? {
        if (!jsonObject.has("hosts")) return null
        val array = jsonObject.getJSONArray("hosts")
        if (array.length() == 0) return null

        return List(array.length()) { i ->
            val item = array.getJSONObject(i)
            HostConfig(
                name = item.getString("name"),
                host = item.getString("host"),
                port = item.getInt("port"),
                scheme = item.getString("scheme"),
                paths = parseStringArray(item, "paths"),
                expectedCidrs = parseStringArray(item, "expected_cidrs"),
                retries = item.optInt("retries", 1),
                tlsSkipVerify = item.optBoolean("tls_skip_verify", false)
            )
        }
    }

    private fun parseApis(jsonObject: JSONObject): List<ApiConfig>? {
        if (!jsonObject.has("apis")) return null
        val array = jsonObject.getJSONArray("apis")
        if (array.length() == 0) return null

        return List(array.length()) { i ->
            val item = array.getJSONObject(i)
            ApiConfig(
                name = item.getString("name"),
                method = item.getString("method"),
                url = item.getString("url"),
                headers = parseHeaders(item),
                bodyTemplate = item.optString("body_template", ""),
                expectSchema = parseExpectSchema(item),
                allowError = item.optBoolean("allow_error", false)
            )
        }
    }

    /**
     * If expect_schema is present but is not an object, getJSONObject throws and parsing of the
     * whole config fails.
     */
    private fun parseExpectSchema(jsonObject: JSONObject): Map<String, Any>? {
        if (!jsonObject.has("expect_schema")) return null
        val schemaObj = jsonObject.getJSONObject("expect_schema")
        return parseSchemaObject(schemaObj)
    }

    private fun parseSchemaObject(schemaObj: JSONObject): Map<String, Any> {
        // Nested objects are parsed recursively, so {"data":{"id":"int"}} becomes a map holding a
        // map, while arrays and scalar values are kept as their org.json values.
        return schemaObj.keys().asSequence().associateWith { key ->
            val value = schemaObj.get(key)
            (value as? JSONObject)?.let { parseSchemaObject(it) } ?: value
        }
    }

    private fun parseStringArray(jsonObject: JSONObject, key: String): List<String>? {
        if (!jsonObject.has(key)) return null
        // optJSONArray gives null for a non-array value, so a wrongly typed list is treated as
        // absent rather than as an error.
        val array = jsonObject.optJSONArray(key) ?: return null
        if (array.length() == 0) return null

        return List(array.length()) { array.getString(it) }
    }

    private fun parseHeaders(jsonObject: JSONObject): Map<String, String>? {
        if (!jsonObject.has("headers")) return null
        // A headers value that is not an object throws, and an empty headers object returns null
        // below.
        val headersObj: JSONObject = jsonObject.getJSONObject("headers")

        val headersMap = headersObj.keys().asSequence().associateWith { key ->
            headersObj.getString(key)
        }

        return if (headersMap.isNotEmpty()) headersMap else null
    }

    /**
     * 验证配置参数
     */
    fun validateConfig(config: DiagnosisConfig): Boolean {
        // 验证提供商配置
        config.resolvers?.forEach { provider ->
            if (provider.name.isBlank()) return false
        }

        // 验证地址配置
        config.hosts?.forEach { address ->
            if (address.name.isBlank() || address.host.isBlank()) return false
            // Validation stops at the first bad entry; a port such as 0 or 70000 fails the whole
            // config.
            if (address.port !in 1..65535) return false
        }

        // 验证API配置
        config.apis?.forEach { api ->
            if (api.name.isBlank() || api.url.isBlank()) return false
        }

        // Null sections are skipped, so a config parsed from {} counts as valid.
        return true
    }
}
