/*
 * Runs one HTTP probe per BenchmarkIndex slot and keeps each slot's latest outcome. benchStart
 * looks up the slot's URL and method and tells the slot's HttpBenchmark whether the VPN service is
 * started. On completion it classifies the result with checkBenchResult, stores a time in
 * mBenchTime and then calls the slot's registered callback. The per-slot arrays are sized or
 * ordered by BenchmarkIndex, so an index outside 0 until COUNT throws. A separate last-benchmark
 * timestamp is only set, cleared and read here.
 */
package com.jallanix.sail.benchmark

import com.jallanix.sail.constant.Status
import com.jallanix.sail.logger.ALog
import com.jallanix.sail.ui.MainActivity

object BenchmarkMgr {

    private var mLastBenchTimestamp: Long = 0

    internal val TAG = "[VPN]/BenchMgr"

    /**
     * Entries must stay in BenchmarkIndex order and number COUNT, as must BENCH_METHOD_LIST,
     * because benchStart indexes both directly.
     */
    private val BENCH_URL_LIST: Array<String> = arrayOf(
        "https://gmail.com",                             // GMAIL
        "https://chatgpt.com",                           // CHATGPT
        "https://api.anthropic.com",                     // CLAUDE_CODE
        "https://manus.im",                              // MANUS
        "https://www.baidu.com",                         // BAIDU
        "https://health.corp.example",                   // INTRANET
        "https://oa.corp.example/health",                // KN_WORKSPACE
        "https://api.chat.example/status"                // KN_CHAT
    )

    private val BENCH_METHOD_LIST: Array<String> = arrayOf(
        "HEAD",                                          // GMAIL
        "HEAD",                                          // CHATGPT
        "HEAD",                                          // CLAUDE_CODE
        "HEAD",                                          // MANUS
        "HEAD",                                          // BAIDU
        "HEAD",                                          // INTRANET
        "GET",                                           // KN_WORKSPACE
        "HEAD"                                           // KN_CHAT
    )

    /**
     * benchmark list
     */
    private val mBenchList: Array<HttpBenchmark> = Array(BenchmarkIndex.COUNT) { HttpBenchmark() }
    /**
     * -2 marks a slot with no completed run and -1 a run that checkBenchResult rejected; any other
     * value is the result's mCostTime.
     */
    internal val mBenchTime = LongArray(BenchmarkIndex.COUNT) { -2 }

    /**
     * callback  function
     */
    internal val mBenchCallbacks = arrayOfNulls<Function3<Int, String, HttpBenchmark.BenchResult, Unit>>(
        BenchmarkIndex.COUNT
    )


    /**
     * SetBenchCallback()
     */
    fun setBenchCallback(index: Int, callback: Function3<Int, String, HttpBenchmark.BenchResult, Unit>?) {

        // Replaces any earlier callback for the slot; null stops notifications but still lets the
        // stored time update.
        mBenchCallbacks[index] = callback
    }

    /**
     * BenchStart()
     */
    fun benchStart(index: Int) {

        // A second start on a busy slot is ignored rather than queued or restarted.
        if (mBenchList[index].isOngoing()) {
            return
        }

        // Read once per start, so a VPN state change during the probe does not reach this run.
        val isVpnStarted = checkVpnStatus()

        mBenchList[index].httpStart(
            BENCH_URL_LIST[index],
            BENCH_METHOD_LIST[index],
            isVpnStarted
        ) { urlPath, benchResult ->

            ALog.getInstance().d(TAG, "<HttpBenchCallback> urlPath=${urlPath}, benchResult=${benchResult}")

            // determine if there is an error
            val isBenchOK = checkBenchResult(index, benchResult)

            // The time is stored before the callback runs, so a callback calling getBenchTime sees
            // this run's value; the callback is looked up at completion, so one set mid-probe
            // still receives it.
            if (!isBenchOK) {
                // Use a special value to distinguish the result
                mBenchTime[index] = -1
            } else {
                mBenchTime[index] = benchResult.mCostTime
            }
            // callback  function
            mBenchCallbacks[index]?.invoke(index, urlPath, benchResult)
        }
    }

    /**
     * benchStop()
     */
    fun benchStop(index: Int) {
        mBenchList[index].httpStop()
    }

    /**
     * is BenchIng
     */
    fun isOngoing(index: Int): Boolean {
        return mBenchList[index].isOngoing()
    }

    /**
     * getBenchTime()
     */
    fun getBenchTime(index: Int): Long {
        return mBenchTime[index]
    }

    /**
     * hasBenchOngoing()
     */
    fun hasBenchOngoing(): Boolean {

        for (i in 0 until BenchmarkIndex.COUNT) {
            if (mBenchList[i].isOngoing()) {
                return true
            }
        }
        return false
    }

    /**
     * benchStopAll()
     */
    fun benchStopAll() {

        for (i in 0 until BenchmarkIndex.COUNT) {
            mBenchList[i].httpStop()
        }
    }

    /**
     *  setLastBenchTimestamp()
     */
    fun setLastBenchTimestamp() {
        // Only stored here; nothing in this object reads it to limit benchStart.
        mLastBenchTimestamp = System.currentTimeMillis()
    }

    /**
     *  resetLastBenchTimestamp()
     */
    fun resetLastBenchTimestamp() {
        mLastBenchTimestamp = 0
    }

    /**
     *  getLastBenchTimestamp()
     */
    fun getLastBenchTimestamp(): Long {
        return mLastBenchTimestamp
    }

    /**
     * checkVpnStatus()
     */
    private fun checkVpnStatus(): Boolean {
        // With no activity instance the probe is treated as running without the VPN.
        val activity = MainActivity.mInstance ?: return false
        return activity.serviceStatus.value == Status.Started
    }

    /**
     * true for 1xx, 2xx and 3xx codes
     */
    private fun isHttpSuccessClass(httpCode: Int): Boolean {
        // Integer division keeps the hundreds digit: 302 gives 3 and passes, 404 gives 4 and
        // fails, and 99 or a negative code above -100 gives 0 and fails.
        val httpClass = httpCode / 100

        return httpClass == 1 || httpClass == 2 || httpClass == 3
    }

    /**
     * checkBenchResult
     */
    internal fun checkBenchResult(index: Int, result: HttpBenchmark.BenchResult): Boolean {

        // code != 0 -> fail
        if (result.getMCode() != 0) {
            return false
        }

        // These per-slot rules apply only when the result code is 0. Example: CLAUDE_CODE with
        // HTTP 404 passes, INTRANET with 204 fails, and an index with no branch here fails.
        when (index) {
            // anything is OK
            BenchmarkIndex.GMAIL, BenchmarkIndex.BAIDU, BenchmarkIndex.KN_CHAT -> {
                return true
            }

            // 1xx, 2xx, 3xx
            BenchmarkIndex.CHATGPT -> {
                return isHttpSuccessClass(result.getMHttpCode())
            }

            // 404 = OK
            BenchmarkIndex.CLAUDE_CODE -> {
                return result.getMHttpCode() == 404 || isHttpSuccessClass(result.getMHttpCode())
            }

            // 1xx, 2xx, 3xx
            BenchmarkIndex.MANUS -> {
                return isHttpSuccessClass(result.getMHttpCode())
            }

            // only 200 is OK
            BenchmarkIndex.INTRANET, BenchmarkIndex.KN_WORKSPACE -> {
                return result.getMHttpCode() == 200
            }

            else -> {
                return false
            }
        }
    }
}
