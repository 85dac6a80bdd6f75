/*
 * Fetch outcome; the runner treats errCode 0 as success.
 */
package com.jallanix.sail.strategymgr

data class StrategyResult(
    val errCode: Int,
    val httpCode: Int,
    val strategyList: List<AccessStrategy>,
)
