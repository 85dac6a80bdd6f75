package com.jallanix.sail.strategymgr

/** updateStrategies 使用：请求策略结果。 */
internal suspend fun fetchStrategyResult(): StrategyResult = AccessStrategyMgr.requestStrategyResult()
