package com.jallanix.sail.utils.log

/**
 * HTTP 请求信息
 *
 * @property requestId 请求 ID，用于关联请求和响应
 * @property url 请求 URL
 * @property method 请求方法（GET、POST 等）
 * @property headers 请求头
 * @property body 请求体（可能为空）
 * @property timestamp 时间戳（毫秒）
 */
data class HttpRequestInfo(
    val requestId: String,
    val url: String,
    val method: String,
    val headers: Map<String, String>?,
    val body: String?,
    val timestamp: Long = System.currentTimeMillis()
)
