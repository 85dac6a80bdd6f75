package com.jallanix.sail.utils.log

/**
 * 日志条目
 *
 * @property level 日志级别
 * @property tag 日志标签
 * @property jsonContent JSON 格式的日志内容
 * @property timestamp 时间戳（毫秒）
 */
data class LogEntry(
    val level: LogLevel,
    val tag: String,
    val jsonContent: String,
    val timestamp: Long
)
