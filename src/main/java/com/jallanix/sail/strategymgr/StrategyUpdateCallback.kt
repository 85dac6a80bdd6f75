/*
 * Receives an update's final strategies, or an error code and message.
 */
package com.jallanix.sail.strategymgr

interface StrategyUpdateCallback {
    fun onSuccess(strategyList: List<AccessStrategy>)

    fun onError(
        code: Int,
        message: String,
    )
}
