package com.jallanix.sail.utils.log

// ─────────────────────────────────────────────
// 全局配置
// ─────────────────────────────────────────────

data class LoggerConfig(
    val logLevel: LogLevel = LogLevel.DEBUG,
    val enableHttpLogging: Boolean = true,
    val enableSensitiveMasking: Boolean = true,
    val maxLogLength: Int = 4000,
    val tagPrefix: String = "[JsonLogger]"
)
