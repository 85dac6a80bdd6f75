/*
 * Decides whether a level passes the configured threshold, and masks values stored under sensitive
 * key names in org.json trees. maskSensitiveInfo builds a new object instead of editing its input,
 * recurses through nested objects and arrays via maskSensitiveArray, and shortens matched values
 * with maskValue.
 */
package com.jallanix.sail.utils.log

import org.json.JSONArray
import org.json.JSONObject

/**
 * 日志过滤器
 *
 * 提供日志级别控制、敏感信息脱敏等功能。
 */
internal object LogFilter {

    /** 敏感信息字段列表 */
    private val SENSITIVE_KEYS = setOf(
        "password",
        "passwd",
        "pwd",
        "token",
        "authorization",
        "auth",
        "secret",
        "apikey",
        "api_key",
        "credit_card",
        "card_number"
    )

    /**
     * 敏感信息脱敏
     *
     * 对指定字段的值进行脱敏，只保留首尾字符。
     *
     * @param json 原始 JSON 对象
     * @return 脱敏后的 JSON 对象
     */
    fun maskSensitiveInfo(json: JSONObject): JSONObject {
        return try {
            val maskedJson = JSONObject()
            json.keys().forEach { key ->
                val value = json.get(key)
                // Matching is exact on the lower-cased key: "Password" and "API_KEY" match, but
                // "accessToken" or "user_password" do not.
                val lowerKey = key.lowercase()

                // 检查是否为敏感字段
                if (SENSITIVE_KEYS.contains(lowerKey)) {
                    // A matched value is stringified whatever its type, so an object or number
                    // under such a key becomes a masked string.
                    maskedJson.put(key, maskValue(value.toString()))
                } else if (value is JSONObject) {
                    // 递归处理嵌套对象
                    maskedJson.put(key, maskSensitiveInfo(value))
                } else if (value is JSONArray) {
                    // 处理数组
                    maskedJson.put(key, maskSensitiveArray(value))
                } else {
                    maskedJson.put(key, value)
                }
            }
            maskedJson
        } catch (e: Exception) {
            // 脱敏失败时返回原始 JSON
            json
        }
    }

    /**
     * 脱敏数组
     */
    private fun maskSensitiveArray(array: JSONArray): JSONArray {
        val maskedArray = JSONArray()
        for (i in 0 until array.length()) {
            val item = array.get(i)
            if (item is JSONObject) {
                // Array elements have no key of their own, so only objects nested inside them can
                // have fields masked; plain strings pass through unchanged.
                maskedArray.put(maskSensitiveInfo(item))
            } else if (item is JSONArray) {
                maskedArray.put(maskSensitiveArray(item))
            } else {
                maskedArray.put(item)
            }
        }
        return maskedArray
    }

    /**
     * 脱敏值
     *
     * 保留首尾各最多 3 个字符，中间替换为 ***masked***。
     * 如果值长度小于等于 8，则整体替换为 ***masked***。
     *
     * @param value 原始值
     * @return 脱敏后的值
     */
    private fun maskValue(value: String): String {
        if (value.isEmpty()) return "***masked***"
        // Values of 8 characters or fewer are fully replaced. For "abcdefghijkl" (12), the prefix
        // is substring(0, min(3, 4)) = "abc" and the suffix starts at max(9, 8) = 9, giving
        // "abc***masked***jkl".
        if (value.length <= 8) return "***masked***"

        val prefix = value.substring(0, minOf(3, value.length / 3))
        val suffix = value.substring(maxOf(value.length - 3, value.length * 2 / 3))
        return "${prefix}***masked***$suffix"
    }

    /**
     * 检查日志级别是否应该输出
     *
     * @param level 要记录的日志级别
     * @param tag 日志标签
     * @param currentLevel 当前配置的最小日志级别
     * @return true：应该输出，false：不应该输出
     */
    fun shouldLog(level: LogLevel, tag: String, currentLevel: LogLevel): Boolean {
        // Passes when the requested level's ordinal is at or after the configured level's, so the
        // result follows LogLevel's declaration order.
        return level.ordinal >= currentLevel.ordinal
    }
}
