/*
 * Smaller error description: message, optional detail, retry flag and type, defaulting to unknown.
 */
package com.jallanix.sail.utils

data class ErrorMessage(
    val message: String,
    val detail: String? = null,
    val canRetry: Boolean = false,
    val type: ErrorType = ErrorType.UNKNOWN_ERROR
)
