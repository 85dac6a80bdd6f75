/*
 * Runs one strategy fetch under a timeout and sends its outcome to the callback through
 * AccessStrategyMgr. A result is used only while its requestId is still the active one; otherwise
 * the callback gets -10004. A timeout gives -10009 and other exceptions give -10001. The update
 * slot is released in finally on every path.
 */
package com.jallanix.sail.strategymgr

import com.jallanix.sail.logger.ALog
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

private const val TAG = "[VPN]/StrategyMgr"

internal suspend fun runStrategyUpdate(
    requestId: Long,
    callback: StrategyUpdateCallback?,
) {
    try {
        val result =
            withTimeout(AccessStrategyMgr.TIMEOUT_MILLIS) {
                fetchStrategyResult()
            }

        if (AccessStrategyMgr.isRequestActive(requestId)) {
            if (result.errCode == 0) {
                // A null here is reported as superseded, the same as failing the active check
                // above.
                val successfulResult = AccessStrategyMgr.processSuccessfulUpdate(requestId, result.strategyList)
                if (successfulResult != null) {
                    AccessStrategyMgr.handleUpdateResult(successfulResult, callback)
                } else {
                    callback?.onError(-10004, "Request superseded by a newer update")
                }
            } else {
                // Error results skip processSuccessfulUpdate and go straight to
                // handleUpdateResult.
                AccessStrategyMgr.handleUpdateResult(result, callback)
            }
        } else {
            ALog.getInstance().w(
                TAG,
                "<updateStrategies> update_drop_stale requestId=$requestId, activeRequestId=${AccessStrategyMgr.activeRequestId}",
            )
            callback?.onError(-10004, "Request superseded by a newer update")
        }
    } catch (e: TimeoutCancellationException) {
        ALog.getInstance().w(
            TAG,
            "<updateStrategies> Request timeout after 30000ms, requestId=$requestId",
        )
        callback?.onError(-10009, "Request timeout")
    } catch (e: Exception) {
        ALog.getInstance().e(TAG, "<updateStrategies> Exception, requestId=$requestId, exp=$e")
        callback?.onError(-10001, "Update failed: ${e.message}")
    } finally {
        // Release the update slot on every path, including rethrown errors
        AccessStrategyMgr.finishUpdateIfOwner(requestId)
    }
}
