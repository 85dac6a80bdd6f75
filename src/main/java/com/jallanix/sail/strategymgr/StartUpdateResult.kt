/*
 * Outcome of starting an update: a request id, or a refusal code and message.
 */
package com.jallanix.sail.strategymgr

sealed class StartUpdateResult {
    data class Started(val requestId: Long) : StartUpdateResult()

    data class Rejected(val code: Int, val message: String) : StartUpdateResult()
}
