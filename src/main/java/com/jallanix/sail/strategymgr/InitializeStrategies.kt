/*
 * Requests the strategy list, and on success with a non-empty list trims the log size, stores the
 * list and uses it; otherwise it uses the cached list. Either way, AccessStrategyMgr is
 * initialized with the chosen list before the callback reports the request's error and HTTP codes.
 * Only when errCode is 0 is lastUpdateTime refreshed, under updateMutex, before the callback runs.
 */
package com.jallanix.sail.strategymgr

import android.content.Context
import com.jallanix.sail.logger.ALog
import com.jallanix.sail.utils.storage.StorageAdapter
import kotlinx.coroutines.sync.withLock

/** 实际初始化逻辑（请求、落库/读缓存、strategyListInit、callback）。 */
internal suspend fun initializeStrategies(
    ctx: Context,
    callback: (errCode: Int, httpCode: Int, strategyList: List<AccessStrategy>) -> Unit,
) {
    val result = AccessStrategyMgr.requestStrategyResult()
    val strategyList = arrayListOf<AccessStrategy>()

    // If errCode is 0 but the list is empty, the cached list is used here, yet the request still
    // counts as a success below and refreshes lastUpdateTime.
    if (result.errCode == 0 && result.strategyList.isNotEmpty()) {
        AccessStrategyMgr.trimKnlLogSize(ctx, result.strategyList)
        StorageAdapter.strategyListStore(result.strategyList)
        strategyList.addAll(result.strategyList)
        ALog.getInstance().d("[VPN]/StrategyMgr", "<initialize> reqStrategyList success, count=${result.strategyList.size}")
    } else {
        strategyList.addAll(StorageAdapter.strategyListLoad())
        ALog.getInstance().e("[VPN]/StrategyMgr", "<initialize> reqStrategyList error, errCode=${result.errCode}, httpCode=${result.httpCode}")
    }

    // Runs for both branches, so the manager is initialized from the cache even when the request
    // failed.
    AccessStrategyMgr.strategyListInit(ctx, strategyList)

    if (result.errCode != 0) {
        callback(result.errCode, result.httpCode, strategyList)
        return
    }

    // The timestamp is written while holding updateMutex, so the write is ordered against other
    // code that takes the same lock.
    AccessStrategyMgr.updateMutex.withLock {
        AccessStrategyMgr.lastUpdateTime = System.currentTimeMillis()
    }
    ALog.getInstance().d("[VPN]/StrategyMgr", "<initialize> lastUpdateTime updated, updateStrategies within 60000ms will be throttled")

    callback(result.errCode, result.httpCode, strategyList)
}
