/*
 * Adapts a four-argument request callback into a coroutine resume: each invocation wraps the codes
 * and list in a StrategyResult for cont.
 */
package com.jallanix.sail.strategymgr

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * 将请求回调的结果封装为 StrategyResult，并恢复挂起中的 continuation。
 */
class RequestStrategyResultCallback(
    private val cont: CancellableContinuation<StrategyResult>
) : Function4<Int, String?, Int, List<AccessStrategy>?, Unit> {
    override fun invoke(errCode: Int, errMessage: String?, httpCode: Int, strategyList: List<AccessStrategy>?) {
        // A nonzero errCode drops any list supplied, so a call with errCode 5 and three strategies
        // yields an empty list.
        val list = if (errCode != 0 || strategyList == null) emptyList() else strategyList
        // isActive skips resuming after cancellation or an earlier resume, which would otherwise
        // throw.
        if (cont.isActive) cont.resume(StrategyResult(errCode, httpCode, list))
    }
}
