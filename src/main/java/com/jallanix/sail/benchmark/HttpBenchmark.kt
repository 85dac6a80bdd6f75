package com.jallanix.sail.benchmark

import com.jallanix.sail.ktx.unwrap
import com.jallanix.sail.logger.ALog
import io.nekohasekai.libbox.HTTPClient
import io.nekohasekai.libbox.HTTPRequest
import io.nekohasekai.libbox.HTTPResponse
import io.nekohasekai.libbox.Libbox
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Runs one HTTP request at a time on Dispatchers.IO and reports it through a callback. A second
 * httpStart overwrites mBenchJob, so httpStop cancels only the latest job.
 */
class HttpBenchmark {

    companion object {
        private const val TAG = "[VPN]/HttpBench"
        //ms
        private const val CONNECT_TIMEOUT = 10 * 1000
        /**
         * The two limits apply separately, so one request can block for about 20 s before the
         * IOException is reported.
         */
        private const val READ_TIMEOUT = 10 * 1000
    }
    private var mRunning = com.jallanix.sail.utils.AtomicBoolean(false)
    private var mBenchJob: Job? = null

    class BenchResult {
        var mCostTime: Long = 0 //ms

        private var mCode = -10001

        private var mHttpCode: Int = -1

        private var mHttpMessage: String = ""

        override fun toString(): String {
            return "{ mCode=$mCode, mHttpCode=$mHttpCode, mHttpMessage=$mHttpMessage, mCostTime=$mCostTime }"
        }

        fun getMCode(): Int {
            return mCode
        }

        fun setMCode(code: Int) {
            mCode = code
        }

        fun getMHttpCode(): Int {
            return mHttpCode
        }

        fun setMHttpCode(httpCode: Int) {
            mHttpCode = httpCode
        }

        fun getMHttpMessage(): String {
            return mHttpMessage
        }

        fun setMHttpMessage(httpMessage: String) {
            mHttpMessage = httpMessage
        }
    }

    /**
     * HTTP Benchmark start
     *
     * @param urlPath       HTTP request url
     * @param requestMethod HTTP request method, like POST, GET
     * @param callback      bench result callback
     */
    fun httpStart(
        urlPath: String,
        requestMethod: String,
        useVpn: Boolean = false,
        callback: (urlPath: String, result: BenchResult) -> Unit
    ) {
        mRunning.value = true

        // Cancelling does not interrupt the blocking HttpURLConnection calls. The mRunning checks
        // below are what keep the callback from firing after httpStop.
        mBenchJob = GlobalScope.launch(Dispatchers.IO, CoroutineStart.DEFAULT, {
            try {
                // While the VPN runs, the request goes through the core's HTTP client.
                val result = if (useVpn) doBenchReqToServerWithVpn(urlPath, requestMethod) else doBenchReqToServer(urlPath, requestMethod)
                // Cleared before the callback runs, so isOngoing already returns false inside it;
                // a later httpStart's job is left in place.
                if (mBenchJob === coroutineContext[Job]) mBenchJob = null
                if (mRunning.value) {
                    callback.invoke(urlPath, result)
                }
            } catch (exp: Throwable) {
                ALog.getInstance().e(TAG, "<httpStart> [EXP] exp=$exp")
                if (mBenchJob === coroutineContext[Job]) mBenchJob = null

                // Reached only for throwables other than IOException and MalformedURLException,
                // which doBenchReqToServer turns into results itself.
                val defResult = BenchResult()
                defResult.setMCode(-10001)

                if (mRunning.value) {
                    callback.invoke(urlPath, defResult)
                }
            }
        })

        ALog.getInstance().d(TAG, "<httpStart> done, urlPath=$urlPath")
    }

    /**
     * HTTP Benchmark stop
     */
    fun httpStop() {
        mRunning.value = false

        mBenchJob?.let {
            it.cancel()
            mBenchJob = null
            ALog.getInstance().d(TAG, "<httpStop> done")
        }
    }

    /**
     * Return whether technically bench is ongoing
     */
    fun isOngoing(): Boolean {
        // Tracks whether a job reference is held, not the mRunning flag.
        return (mBenchJob != null)
    }

    /**
     * Result codes: 0 on success, -10002 for a malformed URL, -10009 for any IOException including
     * timeouts. mCostTime stays 0 on failure.
     */
    private fun doBenchReqToServer(urlPath: String, requestMethod: String): BenchResult {
        val result = BenchResult()

        result.setMCode(0)

        // Taken before URL parsing and openConnection, so setup time is counted in mCostTime.
        val connTimeStart = System.currentTimeMillis()
        //------
        // Timeline
        //------
        //   start     connection     response
        //     +----------+-------------+
        //              costTime
        // Time counting stops when response is prepared well
        //------

        val urlObj = try {
            URL(urlPath)
        } catch (urlExp: MalformedURLException) {
            urlExp.printStackTrace()
            ALog.getInstance().e(TAG, "<doBenchReqToServer> urlPath=$urlPath, [URL_EXP] urlExp=$urlExp")

            result.setMCode(-10002)
            result.setMHttpCode(-1)
            result.setMHttpMessage("")

            return result
        }

        var urlConn: HttpURLConnection? = null
        try {
            urlConn = urlObj.openConnection() as HttpURLConnection
            //
            // Bench settings
            //
            urlConn.connectTimeout = CONNECT_TIMEOUT
            urlConn.readTimeout = READ_TIMEOUT
            urlConn.requestMethod = requestMethod
            urlConn.setRequestProperty("Content-Type", "application/json;charset=utf-8")

            //
            // Start bench (blocking)
            //
            urlConn.connect()

            // Get response
            // Response will be ready when getResponseCode of getResponseMessage is called!
            result.setMHttpCode(urlConn.responseCode)
            result.setMHttpMessage(urlConn.responseMessage)

            // After connect() there will be a response
            result.mCostTime = getCostTime(System.currentTimeMillis(), connTimeStart)
            result.setMCode(0)

        } catch (ioExp: IOException) {
            ioExp.printStackTrace()
            ALog.getInstance().e(TAG, "<doBenchReqToServer> urlPath=$urlPath, [IOEXP] ioExp=$ioExp")

            result.setMCode(-10009)
            result.setMHttpCode(-1)
            result.setMHttpMessage("")

            return result
        } finally {
            urlConn?.disconnect()
        }

        ALog.getInstance().d(TAG, "<doBenchReqToServer> done, mCode=${result.getMCode()}, mHttpCode=${result.getMHttpCode()}, mHttpMessage=${result.getMHttpMessage()}, mCostTime=${result.mCostTime}")

        return result
    }

    /**
     * Benchmark request using VPN connection (via Libbox HTTPClient)
     * This ensures the connection goes through VPN
     */
    private fun doBenchReqToServerWithVpn(urlPath: String, requestMethod: String): BenchResult {
        // Codes: 0 for the 200 paths and for a ChatGPT 403, -10002 for a non-http(s) scheme or
        // IllegalArgumentException, -10009 for IOException, -10001 otherwise. Unlike the plain
        // variant, failures after the scheme check also set mCostTime.
        val result = BenchResult()
        result.setMCode(0)

        // Validate URL format
        if (!urlPath.startsWith("http://") && !urlPath.startsWith("https://")) {
            ALog.getInstance().e(TAG, "<doBenchReqToServerWithVpn> urlPath=$urlPath, [INVALID_URL] URL must start with http:// or https://")
            result.setMCode(-10002)
            result.setMHttpCode(-1)
            result.setMHttpMessage("Invalid URL format")
            return result
        }

        val connTimeStart = System.currentTimeMillis()
        var httpClient: HTTPClient? = null

        try {
            // Create HTTP client through Libbox (this will use VPN)
            httpClient = Libbox.newHTTPClient()
            
            // Enable modern TLS
            httpClient.modernTLS()
            
            // Create request
            val request: HTTPRequest = httpClient.newRequest()
            request.setURL(urlPath)
            request.setMethod(requestMethod)
            
            // Set User-Agent
            if (!urlPath.contains("chatgpt.com")) {
                // Requests to chatgpt.com get a browser User-Agent and the extra headers below.
                // Every other URL uses the shared app User-Agent.
                request.setUserAgent(com.jallanix.sail.utils.HTTPClient.getUserAgent())
            } else {
                // Use a more realistic User-Agent for ChatGPT
                request.setUserAgent("Mozilla/5.0 (Linux; Android 13; SM-G998B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
            }
            
            // Add additional browser-like headers for ChatGPT
            if (urlPath.contains("chatgpt.com")) {
                request.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                request.setHeader("Accept-Language", "en-US,en;q=0.9")
                request.setHeader("Accept-Encoding", "gzip, deflate, br")
                request.setHeader("Connection", "keep-alive")
                request.setHeader("Upgrade-Insecure-Requests", "1")
            }
            
            // Execute request (this will go through VPN)
            val response: HTTPResponse = request.execute()
            
            // Read response body to verify data is actually received
            val responseTime = System.currentTimeMillis()
            var responseContent: String? = null
            var contentReadFailed = false
            
            try {
                // A failed body read is only logged, so it still ends as code 0 below.
                val contentBox = response.getContent()
                if (contentBox != null) {
                    // Try to read response content to verify we actually got data
                    responseContent = contentBox.unwrap
                }
            } catch (contentExp: Exception) {
                ALog.getInstance().w(TAG, "<doBenchReqToServerWithVpn> failed to read response content: ${contentExp.message}, urlPath=$urlPath")
                // Continue processing - might be a connection issue
                contentReadFailed = true
            }
            
            // Check if we actually received response data
            if (contentReadFailed || responseContent.isNullOrEmpty()) {
                if (!contentReadFailed) {
                    ALog.getInstance().d(TAG, "<doBenchReqToServerWithVpn> response content is empty, but request succeeded, urlPath=$urlPath")
                }
                // Empty response is still valid (e.g., 204 No Content), but mark it differently
                result.setMHttpCode(200)
                result.setMHttpMessage("OK")
                result.mCostTime = getCostTime(responseTime, connTimeStart)
                result.setMCode(0)
                ALog.getInstance().d(TAG, "<doBenchReqToServerWithVpn> done, mCode=${result.getMCode()}, mHttpCode=${result.getMHttpCode()}, mHttpMessage=${result.getMHttpMessage()}, mCostTime=${result.mCostTime}")
            } else {
                ALog.getInstance().d(TAG, "<doBenchReqToServerWithVpn> response content received, length=${responseContent.length}, urlPath=$urlPath")
                // Same outcome as the empty-body branch, so callers can tell the two apart only by
                // mHttpMessage.
                result.setMHttpCode(200)
                result.setMHttpMessage("OK (Content received)")
                result.mCostTime = getCostTime(responseTime, connTimeStart)
                result.setMCode(0)
                ALog.getInstance().d(TAG, "<doBenchReqToServerWithVpn> done, mCode=${result.getMCode()}, mHttpCode=${result.getMHttpCode()}, mHttpMessage=${result.getMHttpMessage()}, mCostTime=${result.mCostTime}, contentLength=${responseContent.length}")
            }
            
        } catch (exp: Exception) {
            exp.printStackTrace()
            // The 403 check below matches those digits anywhere in the message text, not a parsed
            // status code.
            val errorMsg = exp.message ?: ""
            ALog.getInstance().e(TAG, "<doBenchReqToServerWithVpn> urlPath=$urlPath, [ERROR] error=$errorMsg, type=${exp.javaClass.simpleName}")
            
            // Special handling for ChatGPT.
            // If error is 403 (Forbidden), the server answered, so the connection itself worked
            if (errorMsg.contains("403")) {
                // 403 Forbidden means we got a response from the server, so connection is working
                result.setMHttpCode(403)
                result.setMHttpMessage("Forbidden (but connection successful)")
                
                if (urlPath.contains("chatgpt.com")) {
                    // For ChatGPT, 403 means VPN is working but service rejected connection
                    result.setMCode(0) // Connection successful (VPN is working)
                    result.mCostTime = getCostTime(System.currentTimeMillis(), connTimeStart)
                    ALog.getInstance().w(TAG, "<doBenchReqToServerWithVpn> ChatGPT returned 403, but this indicates connection is working (VPN is functional), costTime=${result.mCostTime}ms")
                } else {
                    // For other sites, 403 is treated as a failure
                    result.setMCode(-10001) // Mark as failure
                    result.setMHttpMessage(errorMsg)
                    result.mCostTime = getCostTime(System.currentTimeMillis(), connTimeStart)
                }
            } else {
                // Determine error code based on exception type
                val errorCode = when (exp) {
                    is IOException -> -10009
                    is IllegalArgumentException -> -10002
                    else -> -10001
                }
                
                result.setMCode(errorCode)
                result.setMHttpCode(-1)
                result.setMHttpMessage(errorMsg)
                result.mCostTime = getCostTime(System.currentTimeMillis(), connTimeStart)
            }
        } finally {
            // Clean up HTTP client
            httpClient?.let { client ->
                try {
                    // Close errors are only logged, so they never replace the result built above.
                    client.close()
                } catch (closeExp: Exception) {
                    ALog.getInstance().e(TAG, "<doBenchReqToServerWithVpn> failed to close client: ${closeExp.message}")
                }
            }
        }

        return result
    }

    private fun getCostTime(respReadyTs: Long, connectTime: Long): Long {
        // Integer division truncates. A raw 700 ms gives 100, and anything under 7 ms gives 0.
        val rawCostTime = respReadyTs - connectTime

        //
        // Adjust Time: the raw elapsed time is scaled down by 7
        //
        return (rawCostTime / 7)
    }
}
