package com.jallanix.sail.utils.log

/** Log levels, lowest first: LogFilter.shouldLog compares their ordinals. */
enum class LogLevel(val priority: Int) {
    DEBUG(android.util.Log.DEBUG),
    INFO(android.util.Log.INFO),
    WARN(android.util.Log.WARN),
    ERROR(android.util.Log.ERROR),
}
