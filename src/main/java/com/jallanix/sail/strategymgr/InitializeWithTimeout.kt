/*
 * Runs initializeStrategies within AccessStrategyMgr.TIMEOUT_MILLIS. If it times out or throws any
 * other Exception, the cached list is loaded and the callback gets -10009 or -10001, with httpCode
 * 0.
 */
package com.jallanix.sail.strategymgr

import android.content.Context
import com.jallanix.sail.logger.ALog
import com.jallanix.sail.utils.storage.StorageAdapter
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * 带超时保护的初始化：超过 30000ms 未完成则 fallback 到缓存，callback(errCode=-10009)；
 * 其他异常同样读缓存，callback(errCode=-10001)。
 */
internal suspend fun initializeWithTimeout(
    ctx: Context,
    callback: (errCode: Int, httpCode: Int, strategyList: List<AccessStrategy>) -> Unit,
) {
    try {
        // withTimeout cancels the inner call at a suspension point and throws
        // TimeoutCancellationException.
        withTimeout(AccessStrategyMgr.TIMEOUT_MILLIS) {
            initializeStrategies(ctx, callback)
        }
    } catch (e: TimeoutCancellationException) {
        ALog.getInstance().w("[VPN]/StrategyMgr", "<initialize> timeout after 30000ms, fallback to cache")
        val cached = StorageAdapter.strategyListLoad()
        callback(
            -10009,
            0,
            cached
        )
    } catch (e: Exception) {
        ALog.getInstance().e("[VPN]/StrategyMgr", "<initialize> unexpected exception: $e")
        val cached = StorageAdapter.strategyListLoad()
        callback(-10001, 0, cached)
    }
}
