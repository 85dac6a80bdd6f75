/*
 * Sends HTTP requests to a server, turns the replies into RequestResult values, and keeps a stored
 * login token fresh. Callers fill a RequestParam and pass it to requestToServer. That method runs
 * doRequestToServer on one dedicated thread, hands both objects to the callback there, and then
 * calls checkTokenRefresh. The check reuses requestToServer to post a refresh request, then writes
 * the new token, expiry and a duration in hours to StorageAdapter, where doRequestToServer later
 * reads the token. Exceptions thrown along that path are logged and reported on the main
 * dispatcher instead of reaching the caller.
 */
package com.jallanix.sail.utils

import com.jallanix.sail.GlobalData
import com.jallanix.sail.logger.ALog
import com.jallanix.sail.utils.storage.StorageAdapter
import java.net.URLEncoder
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.withContext
import org.json.JSONObject

object HttpTransport {

    private const val TAG = "[LXHVPN]/HttpTransport"

    @OptIn(DelicateCoroutinesApi::class)
    val mTransportThreadDispatcher: ExecutorCoroutineDispatcher = newSingleThreadContext("HttpTransport")

    /**
     * Seconds since the epoch. Because it starts at load time, no refresh is tried until
     * TOKEN_CHK_INTERVAL has passed after this object is first used.
     */
    var mTokenCheckTimestamp: Long = System.currentTimeMillis() / 1000
    /**
     * 60 * 60 * 10 = 36000 seconds, the ten hours compared against in checkTokenRefresh.
     */
    private const val TOKEN_CHK_INTERVAL = 60 * 60 * 10

    class RequestParam {
        lateinit var mServerUrl: String                         // 服务器URL
        var mReqMethod: String = "POST"                         // HTTP请求方法
        var mNeedToken: Boolean = false                         // 是否需要数据校验token
        var mReqParams: HashMap<String, String>? = null         // URL请求参数
        var mReqHeaders: HashMap<String, String>? = null        // HTTP请求头
        var mReqBody: String? = null                            // 请求Body内容
        var mLogBody: Boolean = true

        /**
         * Not read here; since the callback receives this same RequestParam, a caller can use it
         * to carry its own context through to the callback.
         */
        var mUserData: Any? = null

        override fun toString(): String {
            return "{ " +
                    "mServerUrl=" + mServerUrl + ", " +
                    "mReqMethod=" + mReqMethod + ", " +
                    "mNeedToken=" + mNeedToken + ", " +
                    "mReqParams=" + mReqParams + ", " +
                    "mReqHeaders=" + mReqHeaders + ", " +
                    "mReqBody=" + mReqBody + " }"
        }
    }

    class RequestResult {
        var mHttpCode: Int = 0                                  // HTTP错误码
        var mHttpMessage: String? = null                        // HTTP错误消息
        var mCode: Int = 0                                      // 错误码
        var mMessage: String = ""                            // 错误消息
        var mDataJsonObj: JSONObject? = null                    // 返回数据JSON对象

        override fun toString(): String {
            return "{ " +
                    "mHttpCode=" + mHttpCode + ", " +
                    "mHttpMessage=" + mHttpMessage + ", " +
                    "mCode=" + mCode + ", " +
                    "mMessage=" + mMessage + ", " +
                    "mDataJsonObj=" + mDataJsonObj + " }"
        }
    }

    // region API
    fun requestToServer(requestParam: RequestParam, callback: (RequestParam, RequestResult) -> Unit) {
        GlobalScope.launch(mTransportThreadDispatcher) {
            try {
                val requestResult = doRequestToServer(requestParam)
                // The callback runs on the transport thread; if doRequestToServer throws, it is
                // not called at all and the failure only shows up in the log and the error report.
                callback(requestParam, requestResult)
                checkTokenRefresh()
            }
            catch (e: Throwable) {
                withContext(Dispatchers.Main) {
                    ALog.getInstance().e(TAG, "<requestToServer> [EXP] exp=" + e)
                    val errorInfo = ErrorHandler.handleException(e, 
                        mapOf("operation" to "requestToServer", 
                              "url" to requestParam.mServerUrl,
                              "method" to requestParam.mReqMethod), 
                        "发送HTTP请求"
                    )
                    ErrorHandler.reportError(errorInfo)
                }
            }
        }
    }

    internal fun checkTokenRefresh() {
        val curTime: Long = System.currentTimeMillis() / 1000
        // For example, a stored timestamp of 1000 and a current time of 30000 give 29000, which is
        // under 36000, so it returns without asking ServerReqMgr.
        if (curTime - mTokenCheckTimestamp < TOKEN_CHK_INTERVAL) {                      // token检查间隔10小时
            return
        }

        if (!ServerReqMgr.isNeedRefreshToken()) {
            return
        }

        ALog.getInstance().d(TAG, "<checkTokenRefresh> refreshing token...")

        // Updated before the refresh is sent, so when the refresh request's own completion calls
        // checkTokenRefresh again, it exits at the interval check instead of starting another
        // refresh.
        mTokenCheckTimestamp = curTime

        val refreshParam = RequestParam()
        // The refresh request carries the currently stored token, which doRequestToServer reads,
        // plus the shared headers from ServerReqMgr.
        refreshParam.mNeedToken = true
        refreshParam.mServerUrl = "https://service.example/user/refresh"
        refreshParam.mReqHeaders = ServerReqMgr.mReqHeaders
        refreshParam.mReqBody = ""

        requestToServer(refreshParam, fun (requestParam: RequestParam, requestResult: RequestResult) {
            // On a nonzero code the stored token and expiry stay unchanged while the timestamp has
            // already moved, so the next attempt waits a full interval.
            if (requestResult.mCode != 0) {
                ALog.getInstance().e(TAG, "<checkTokenRefresh> [ERROR] mCode=${requestResult.mCode}")
                return
            }
            val newToken = JsonUtils.parseJsonStringValue(requestResult.mDataJsonObj, "token", "")
            val newExpire = JsonUtils.parseJsonStringValue(requestResult.mDataJsonObj, "expire", "")

            ALog.getInstance().d(TAG, "<checkTokenRefresh> [RESPONSE] newToken=${GlobalData.obfuscate(newToken)} newExpire=${newExpire}")

            StorageAdapter.setValue("KEY_TOKEN", newToken)
            StorageAdapter.setValue("KEY_EXPIRE", newExpire)
            // 计算过期时长
            val curTimestamp = System.currentTimeMillis() / 1000L / 3600L
            val startTimeVal = ServerReqMgr.convertIsoToTimestamp(newExpire) / 1000L / 3600L
            // A zero from the conversion falls back to 96 hours from now. For example, an expiry
            // 30 hours ahead stores 30, while one already past gives zero or less and stores 96
            // instead.
            val expireTimeVal = if (startTimeVal == 0L) 96 + curTimestamp else startTimeVal
            val durationHour: Long = (expireTimeVal - curTimestamp)
            StorageAdapter.setValue("KEY_DURATION", if (durationHour <= 0) 96L else durationHour)
        });
    }
    // endregion

    internal fun doRequestToServer(requestParam: RequestParam): RequestResult {
        val reqResult = RequestResult()
        reqResult.mCode = 0

        var requestUrl = requestParam.mServerUrl
        val reqParams = requestParam.mReqParams
        // Only absolute http or https URLs continue; anything else returns -30001 without opening
        // a connection.
        if (!requestUrl.startsWith("http://") && !requestUrl.startsWith("https://")) {
            reqResult.mCode = -30001
            ALog.getInstance().e(TAG, "<doRequestToServer> Invalid baseUrl=" + requestUrl)
            return reqResult
        }
        // The size check is needed because next() is called before hasNext(). Pairs are appended
        // in HashMap iteration order, each key and value URL-encoded as UTF-8.
        if (reqParams != null && reqParams.size > 0) {
            val iterator = reqParams.entries.iterator()
            val entry = iterator.next()
            requestUrl += "?" + URLEncoder.encode(entry.key, "UTF-8") + "=" + URLEncoder.encode(entry.value, "UTF-8")
            while (iterator.hasNext()) {
                val entry2 = iterator.next()
                requestUrl += "&" + URLEncoder.encode(entry2.key, "UTF-8") + "=" + URLEncoder.encode(entry2.value, "UTF-8")
            }
        }

        val reqBody: String? = requestParam.mReqBody
        // The stored token is read only when mNeedToken is set; otherwise an empty token goes to
        // the connection.
        val token: String = if (requestParam.mNeedToken) {
            StorageAdapter.getValue("KEY_TOKEN", "")
        }
        else {
            ""
        }

        // With mLogBody false the body is left out of this line, and the flag is also passed on to
        // HttpConnection.open.
        if (requestParam.mLogBody) {
            ALog.getInstance().d(TAG, "<doRequestToServer> requestUrl=" + requestUrl
                + ", requestBody=" + reqBody
                + ", mNeedToken=" + requestParam.mNeedToken
                + ", token=" + GlobalData.obfuscate(token))
        }
        else {
            ALog.getInstance().d(TAG, "<doRequestToServer> requestUrl=$requestUrl, mNeedToken=${requestParam.mNeedToken}, token=${GlobalData.obfuscate(token)}")
        }

        val connection = HttpConnection()
        var retCode = 0
        // The loop body runs once; a nonzero retCode from open closes the connection and returns
        // -30005 with no HTTP fields set.
        for (idx in 0 until 1) {
            retCode = connection.open(requestUrl,
                requestParam.mReqMethod,
                token,
                requestParam.mReqHeaders,
                reqBody,
                requestParam.mLogBody
            )
            if (retCode == 0) {
                break
            }
        }
        if (retCode != 0) {
            connection.close()
            reqResult.mCode = -30005
            return reqResult
        }

        for (attempt in 0 until 1) {
            // Copies each field of the read result into reqResult, so the caller sees the server's
            // own code, message, data and HTTP status.
            reqResult.apply {
                val readResult = connection.read()
                mCode = readResult.mCode
                mMessage = readResult.mMessage
                mDataJsonObj = readResult.mDataJsonObj
                mHttpCode = readResult.mHttpCode
                mHttpMessage = readResult.mHttpMessage
            }
            if (reqResult.mCode != -30010) {
                break
            }
        }
        if (reqResult.mCode == -30010) {
            connection.close()
            return reqResult
        }

        connection.close()

        return reqResult
    }
}
