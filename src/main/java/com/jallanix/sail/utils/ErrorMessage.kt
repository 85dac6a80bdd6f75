package com.jallanix.sail.utils

/**
 * An unset type falls back to UNKNOWN_ERROR, and retry is off by default.
 */
data class ErrorMessage(
    val userMessage: String,
    val actionHint: String? = null,
    val canRetry: Boolean = false,
    val errorType: ErrorType = ErrorType.UNKNOWN_ERROR
)
