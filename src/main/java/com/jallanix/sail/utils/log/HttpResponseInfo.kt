package com.jallanix.sail.utils.log

/**
 * HTTP 响应信息
 *
 * @property requestId 请求 ID，用于关联请求和响应
 * @property statusCode HTTP 状态码
 * @property headers 响应头
 * @property body 响应体
 * @property duration 请求耗时（毫秒）
 * @property timestamp 时间戳（毫秒）
 */
data class HttpResponseInfo(
    val requestId: String,
    val statusCode: Int,
    val headers: Map<String, List<String>>?,
    val body: String?,
    val duration: Long,
    val timestamp: Long = System.currentTimeMillis()
)
