/*
 * Process-wide logger that turns log calls and HTTP request/response records into JSON strings,
 * optionally masks sensitive fields, and hands each result to the shared LogQueue. Every public
 * logging method follows the same path: check isInitialized, filter by level through
 * LogFilter.shouldLog, format with LogFormatter, mask by re-parsing as a JSONObject, then enqueue
 * a LogEntry. Settings live in volatile fields that initialize fills and the setters partly
 * override. Nothing is logged until initialize has run, and HTTP records are also gated by
 * enableHttpLogging.
 */
package com.jallanix.sail.utils.log

import java.util.UUID

import org.json.JSONObject

/**
 * JSON 日志工具类
 *
 * 提供 JSON 格式的日志输出。
 * 支持多种日志级别、敏感信息脱敏、HTTP 请求/响应记录等功能。
 *
 * 使用方式：
 * ```
 * JsonLogger.initialize(config)
 * JsonLogger.i("Login", "用户登录成功", mapOf("userId" to "UID001"))
 * JsonLogger.logHttpRequest(request)
 * ```
 *
 * 配置方式：
 * ```
 * val config = LoggerConfig(
 *     logLevel = LogLevel.DEBUG,
 *     enableHttpLogging = true,
 *     enableSensitiveMasking = true,
 *     tagPrefix = "Sail"
 * )
 * JsonLogger.initialize(config)
 * ```
 */
object JsonLogger {

    /**
     * Supplies the tagPrefix read by every log call; it stays a default LoggerConfig until
     * initialize replaces it, and the setters never change it.
     */
    @Volatile
    private var config: LoggerConfig = LoggerConfig()
    /**
     * Minimum level handed to LogFilter.shouldLog; setLogLevel can change it at any time without
     * touching config.logLevel.
     */
    @Volatile
    private var logLevel: LogLevel = LogLevel.DEBUG
    @Volatile
    private var enableHttpLogging: Boolean = true
    @Volatile
    private var enableSensitiveMasking: Boolean = true
    /**
     * Gates every logging method: before initialize runs, all calls return without formatting or
     * enqueueing anything.
     */
    @Volatile
    private var isInitialized: Boolean = false



    /**
     * 初始化日志配置（使用 LoggerConfig）
     *
     * @param config 日志配置
     */
    fun initialize(config: LoggerConfig) {
        this.config = config
        this.logLevel = config.logLevel
        this.enableHttpLogging = config.enableHttpLogging
        this.enableSensitiveMasking = config.enableSensitiveMasking
        // Assigned last: a volatile write publishes the assignments before it, so a thread that
        // reads isInitialized as true also sees the new config and flags.
        this.isInitialized = true
    }

    /**
     * 设置日志级别
     *
     * @param level 日志级别
     */
    fun setLogLevel(level: LogLevel) {
        this.logLevel = level
    }

    /**
     * 设置是否启用 HTTP 日志
     *
     * @param enable 是否启用
     */
    fun setEnableHttpLogging(enable: Boolean) {
        this.enableHttpLogging = enable
    }

    /**
     * 记录调试日志
     *
     * @param tag 日志标签
     * @param message 日志消息
     * @param data 附加数据（可选）
     */
    fun d(tag: String, message: String, data: Any? = null) {
        // Calls made before initialize are dropped, not buffered.
        if (!isInitialized) return
        if (!LogFilter.shouldLog(LogLevel.DEBUG, tag, logLevel)) return

        // The caller's tag goes only into the formatted content; the enqueued entry is tagged with
        // config.tagPrefix instead.
        val jsonContent = LogFormatter.formatLog(LogLevel.DEBUG, tag, message, data, null, config.tagPrefix)
        // Masking works on a parsed copy: the formatted string is read into a JSONObject, masked
        // and serialized again; if it does not parse, the catch keeps the unmasked text.
        val maskedContent = if (enableSensitiveMasking) {
            try {
                LogFilter.maskSensitiveInfo(JSONObject(jsonContent)).toString()
            } catch (e: Exception) {
                jsonContent
            }
        } else {
            jsonContent
        }

        // The timestamp is the enqueue time; d, i, w and e share this pipeline and differ only in
        // level and, for e, the throwable.
        LogQueue.getInstance().enqueue(
            LogEntry(
                level = LogLevel.DEBUG,
                tag = config.tagPrefix,
                jsonContent = maskedContent,
                timestamp = System.currentTimeMillis()
            )
        )
    }

    /**
     * 记录信息日志
     *
     * @param tag 日志标签
     * @param message 日志消息
     * @param data 附加数据（可选）
     */
    fun i(tag: String, message: String, data: Any? = null) {
        if (!isInitialized) return
        if (!LogFilter.shouldLog(LogLevel.INFO, tag, logLevel)) return

        val jsonContent = LogFormatter.formatLog(LogLevel.INFO, tag, message, data, null, config.tagPrefix)
        val maskedContent = if (enableSensitiveMasking) {
            try {
                LogFilter.maskSensitiveInfo(JSONObject(jsonContent)).toString()
            } catch (e: Exception) {
                jsonContent
            }
        } else {
            jsonContent
        }

        LogQueue.getInstance().enqueue(
            LogEntry(
                level = LogLevel.INFO,
                tag = config.tagPrefix,
                jsonContent = maskedContent,
                timestamp = System.currentTimeMillis()
            )
        )
    }

    /**
     * 记录警告日志
     *
     * @param tag 日志标签
     * @param message 日志消息
     * @param data 附加数据（可选）
     */
    fun w(tag: String, message: String, data: Any? = null) {
        if (!isInitialized) return
        if (!LogFilter.shouldLog(LogLevel.WARN, tag, logLevel)) return

        val jsonContent = LogFormatter.formatLog(LogLevel.WARN, tag, message, data, null, config.tagPrefix)
        val maskedContent = if (enableSensitiveMasking) {
            try {
                LogFilter.maskSensitiveInfo(JSONObject(jsonContent)).toString()
            } catch (e: Exception) {
                jsonContent
            }
        } else {
            jsonContent
        }

        LogQueue.getInstance().enqueue(
            LogEntry(
                level = LogLevel.WARN,
                tag = config.tagPrefix,
                jsonContent = maskedContent,
                timestamp = System.currentTimeMillis()
            )
        )
    }

    /**
     * 记录错误日志
     *
     * @param tag 日志标签
     * @param message 日志消息
     * @param throwable 异常对象（可选）
     * @param data 附加数据（可选）
     */
    fun e(tag: String, message: String, throwable: Throwable? = null, data: Any? = null) {
        if (!isInitialized) return
        if (!LogFilter.shouldLog(LogLevel.ERROR, tag, logLevel)) return

        // This is the only level method that passes a throwable to the formatter; the others pass
        // null.
        val jsonContent = LogFormatter.formatLog(LogLevel.ERROR, tag, message, data, throwable, config.tagPrefix)
        val maskedContent = if (enableSensitiveMasking) {
            try {
                LogFilter.maskSensitiveInfo(JSONObject(jsonContent)).toString()
            } catch (e: Exception) {
                jsonContent
            }
        } else {
            jsonContent
        }

        LogQueue.getInstance().enqueue(
            LogEntry(
                level = LogLevel.ERROR,
                tag = config.tagPrefix,
                jsonContent = maskedContent,
                timestamp = System.currentTimeMillis()
            )
        )
    }

    /**
     * 记录 HTTP 请求
     *
     * @param request HTTP 请求信息
     */
    fun logHttpRequest(request: HttpRequestInfo) {
        // Needs both initialization and the HTTP switch, so setEnableHttpLogging(false) silences
        // request and response records while ordinary logging continues.
        if (!isInitialized || !enableHttpLogging) return

        // HTTP 连接日志使用 DEBUG 级别进行过滤检查
        if (!LogFilter.shouldLog(LogLevel.DEBUG, "HttpConnection", logLevel)) return

        val jsonContent = LogFormatter.formatHttpRequest(request, config.tagPrefix)
        val maskedContent = if (enableSensitiveMasking) {
            try {
                LogFilter.maskSensitiveInfo(JSONObject(jsonContent)).toString()
            } catch (e: Exception) {
                jsonContent
            }
        } else {
            jsonContent
        }

        // Uses the request's own timestamp, which defaults to when the HttpRequestInfo was built,
        // so the entry reflects request time rather than logging time.
        LogQueue.getInstance().enqueue(
            LogEntry(
                level = LogLevel.DEBUG,
                tag = config.tagPrefix,
                jsonContent = maskedContent,
                timestamp = request.timestamp
            )
        )
    }

    /**
     * 记录 HTTP 响应
     *
     * @param requestId 请求 ID
     * @param response HTTP 响应信息
     */
    fun logHttpResponse(requestId: String, response: HttpResponseInfo) {
        if (!isInitialized || !enableHttpLogging) return

        // Level follows the status code: 503 gives ERROR, 404 gives WARN, and 200 or 302 gives
        // INFO. The same level drives both the filter check and the enqueued entry.
        val level = when {
            response.statusCode >= 500 -> LogLevel.ERROR
            response.statusCode >= 400 -> LogLevel.WARN
            else -> LogLevel.INFO
        }

        // HTTP 连接日志使用实际级别进行过滤检查
        if (!LogFilter.shouldLog(level, "HttpConnection", logLevel)) return

        val jsonContent = LogFormatter.formatHttpResponse(response, config.tagPrefix)
        val maskedContent = if (enableSensitiveMasking) {
            try {
                LogFilter.maskSensitiveInfo(JSONObject(jsonContent)).toString()
            } catch (e: Exception) {
                jsonContent
            }
        } else {
            jsonContent
        }

        LogQueue.getInstance().enqueue(
            LogEntry(
                level = level,
                tag = config.tagPrefix,
                jsonContent = maskedContent,
                timestamp = response.timestamp
            )
        )
    }

    /**
     * 生成请求 ID
     *
     * @return 唯一的请求 ID
     */
    fun generateRequestId(): String {
        // Builds req_<millis>_<thread id>_<suffix>, where the suffix is the first eight characters
        // of a random UUID string, so two calls in the same millisecond on one thread still differ
        // unless those characters collide.
        val timestamp = System.currentTimeMillis()
        val threadId = Thread.currentThread().id
        val randomSuffix = UUID.randomUUID().toString().take(8)
        return "req_${timestamp}_${threadId}_${randomSuffix}"
    }
}
