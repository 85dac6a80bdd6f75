/*
 * Holds one error's user-facing message, optional hint and retry flag alongside diagnostic data
 * such as code, type, cause and IDs. getDisplayMessage joins the user-facing parts into one
 * multi-line string, and generateErrorId builds an errorId from the current time and code.
 */
package com.jallanix.sail.utils

data class ErrorInfo(
    val userMessage: String,
    val actionHint: String? = null,
    val canRetry: Boolean = false,
    val errorCode: Int,
    val errorType: ErrorType,
    val technicalMessage: String? = null,
    val exception: Throwable? = null,
    val context: Map<String, Any>? = null,
    val errorId: String,
    val serverErrorId: String? = null,
    val timestamp: Long = System.currentTimeMillis(),
    val userAction: String? = null
) {
    fun getDisplayMessage(showErrorId: Boolean = false): String {
        val sb = StringBuilder(userMessage)
        
        if (actionHint != null) {
            sb.append("\n")
            sb.append(actionHint)
        }
        
        // The error ID follows a blank line, with the server ID in parentheses when present.
        if (showErrorId) {
            sb.append("\n\n错误代码：$errorId")
            serverErrorId?.let {
                sb.append(" (服务端：$it)")
            }
        }
        
        return sb.toString()
    }

    companion object {
        fun generateErrorId(errorCode: Int): String {
            // Codes -404 and 404 both end in 404, so equal codes in the same millisecond give
            // equal IDs.
            return "ERR-${System.currentTimeMillis()}-${Math.abs(errorCode)}"
        }
    }
}
