/*
 * Runs one HTTP request and response over a single HttpURLConnection. open parses the URL, sets
 * headers, timeouts and method, connects and writes a UTF-8 body. Then read (which parses a JSON
 * envelope) or readDirectly fetches the status and body, and close releases the reader and
 * connection and resets the per-request fields. These fields carry state between the calls, so
 * open must run before a read and close should follow it. I/O and parse failures come back as
 * negative codes, and requests and responses are logged to JsonLogger under the request ID created
 * in open.
 */
package com.jallanix.sail.utils

import android.text.TextUtils
import com.jallanix.sail.GlobalData
import com.jallanix.sail.logger.ALog
import com.jallanix.sail.utils.log.HttpRequestInfo
import com.jallanix.sail.utils.log.HttpResponseInfo
import com.jallanix.sail.utils.log.JsonLogger
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import kotlin.text.Charsets
import org.json.JSONException
import org.json.JSONObject

/**
 * HttpConnection - HTTP 连接多功能管理类
 *
 * 提供 HTTP 连接建立、请求、响应处理等功能
 * 支持 GET、POST 等常见 HTTP 方法
 */
class HttpConnection {

    /**
     * Tag passed to every ALog call in this class.
     */
    private val TAG = "[LXHVPN]/HttpConnect"
    /**
     * HttpURLConnection takes timeouts in milliseconds, so connecting and each read wait at most 5
     * seconds.
     */
    private val CONNECT_TIMEOUT = 5000
    private val READ_TIMEOUT = 5000
    
    /**
     * Created in open, used by read and readDirectly, and disconnected and nulled by close; both
     * reads treat null as no open connection.
     */
    private var mHttpConnect: HttpURLConnection? = null
    /**
     * Kept as a field only so close can close the success-body reader after read or readDirectly.
     */
    private var mBufferReader: BufferedReader? = null
    /**
     * Set by open and attached by read to each response log entry so it matches the logged
     * request; close resets it to null.
     */
    private var mRequestId: String? = null
    private var mRequestStartTime: Long = 0

    /**
     * 打开 HTTP 连接并执行请求
     */
    fun open(
        realURL: String,
        reqMethod: String,
        token: String?,
        mReqHeaders: HashMap<String, String>?,
        realBody: String?,
        logBody: Boolean
    ): Int {
        // 生成唯一的请求ID
        mRequestId = JsonLogger.generateRequestId()
        // Taken before the URL is parsed, so the responseTime logged by read also covers
        // connecting and sending the body.
        mRequestStartTime = System.currentTimeMillis()
        
        val url: URL
        try {
            url = URL(realURL)
        } catch (urlExp: MalformedURLException) {
            urlExp.printStackTrace()
            ALog.getInstance().e(TAG, "<open> realUrl=$realURL, token=${GlobalData.obfuscate(token)}, realBody=${if (logBody) realBody else "(not logged)"}, [URL_EXP] urlExp=$urlExp")
            // A malformed URL returns before any connection exists, and no request is logged for
            // it.
            return -10002
        }

        // 合并请求头
        val requestHeaders = HashMap<String, String>()
        // This map is used only for the JsonLogger entry; the headers actually sent are set on the
        // connection below.
        if (mReqHeaders != null) {
            requestHeaders.putAll(mReqHeaders)
        }
        
        // TextUtils.isEmpty is true for both null and "", so either value means no Authorization
        // header.
        if (!TextUtils.isEmpty(token)) {
            requestHeaders["Authorization"] = "Bearer $token"
        }
        
        // 默认添加 Content-Type
        requestHeaders["Content-Type"] = "application/json;charset=utf-8"

        try {
            mHttpConnect = url.openConnection() as HttpURLConnection
            
            if (!TextUtils.isEmpty(token)) {
                mHttpConnect?.setRequestProperty("Authorization", "Bearer $token")
            }
            
            mHttpConnect?.connectTimeout = CONNECT_TIMEOUT
            mHttpConnect?.readTimeout = READ_TIMEOUT

            // Output is enabled only for POST; other methods are sent with doOutput at its
            // default.
            if (reqMethod == "POST") {
                mHttpConnect?.doInput = true
                mHttpConnect?.doOutput = true
            }

            mHttpConnect?.requestMethod = reqMethod
            // Custom headers are applied after this line, so a caller-supplied Content-Type or
            // Authorization replaces the defaults on the connection.
            mHttpConnect?.setRequestProperty("Content-Type", "application/json;charset=utf-8")

            // 添加自定义请求头
            if (mReqHeaders != null && mReqHeaders.size > 0) {
                for (entry in mReqHeaders.entries) {
                    mHttpConnect?.setRequestProperty(entry.key, entry.value)
                }
            }

            // Request properties must all be set before connect, because HttpURLConnection rejects
            // header changes once connected.
            mHttpConnect?.connect()

            // 发送请求体
            if (!TextUtils.isEmpty(realBody)) {
                // The body is sent as UTF-8 bytes to match the charset declared in Content-Type,
                // and closing the stream ends the body.
                val os = DataOutputStream(mHttpConnect?.outputStream)
                os.write(realBody!!.toByteArray(Charsets.UTF_8))
                os.flush()
                os.close()
            }
        } catch (ioExp: IOException) {
            ioExp.printStackTrace()
            ALog.getInstance().e(TAG, "<open> [IO_EXP], ioExp=$ioExp, realUrl=$realURL, token=${GlobalData.obfuscate(token)}, realBody=${if (logBody) realBody else "(not logged)"}")
            // Covers failures while connecting or writing. mHttpConnect may already be assigned
            // here, so the caller still needs close.
            return -30005
        }

        // 记录HTTP请求
        try {
            // Reached only when connecting and sending succeeded. The body is logged only when
            // logBody is true, and a logging failure is caught so open still returns 0.
            val requestInfo = HttpRequestInfo(
                mRequestId!!, realURL, reqMethod, requestHeaders, if (logBody) realBody else null, mRequestStartTime
            )
            JsonLogger.logHttpRequest(requestInfo)
        } catch (e: Exception) {
            ALog.getInstance().e(TAG, "<open> Failed to log HTTP request: ${e.message}")
        }

        // 记录日志
        if (logBody) {
            ALog.getInstance().d(TAG, "<open> done, realUrl=$realURL, token=${GlobalData.obfuscate(token)}, realBody=$realBody")
        } else {
            ALog.getInstance().d(TAG, "<open> done, realUrl=$realURL, token=${GlobalData.obfuscate(token)}")
        }
        return 0
    }

    /**
     * 关闭 HTTP 连接
     */
    fun close() {
        // Each field is nulled after release, so calling close again, or before open, does nothing
        // further.
        if (mBufferReader != null) {
            try {
                mBufferReader?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            mBufferReader = null
        }
        
        if (mHttpConnect != null) {
            mHttpConnect?.disconnect()
            mHttpConnect = null
            ALog.getInstance().d(TAG, "<close> done")
        }
        // After this reset, a read without a new open logs no response, because mRequestId is
        // null.
        mRequestId = null
        mRequestStartTime = 0
    }

    /**
     * 读取 HTTP 响应内容
     */
    fun read(): HttpTransport.RequestResult {
        val result = HttpTransport.RequestResult()
        
        if (mHttpConnect == null) {
            ALog.getInstance().e(TAG, "<read> bad status")
            // No connection yields HTTP 200 together with mCode -10004, so callers must check
            // mCode rather than the HTTP code.
            result.mHttpCode = 200
            result.mCode = -10004
            return result
        }

        try {
            // Fetching responseCode makes the connection read the status from the server; a
            // network failure here jumps to the IOException branch and gives -30010.
            result.mHttpCode = mHttpConnect?.responseCode ?: 0
            result.mHttpMessage = mHttpConnect?.responseMessage
            result.mCode = 0
            
            // 记录响应头
            val responseHeaders = LinkedHashMap<String, List<String>>()
            val headerFields = mHttpConnect?.headerFields
            if (headerFields != null) {
                for (entry in headerFields.entries) {
                    val key = entry.key
                    val values = entry.value
                    // HttpURLConnection reports the status line under a null key, and that entry
                    // is skipped here.
                    if (key != null && values != null) {
                        responseHeaders[key] = values
                    }
                }
            }
            
            // 检查HTTP状态码，如果不是200则记录错误响应
            if (result.mHttpCode != 200) {
                // Any status other than 200, including other 2xx codes such as 201 or 204, gives
                // -30007. The error body is read only for the log and is not stored in result.
                result.mCode = -30007
                ALog.getInstance().e(TAG, "<read> Error mHttpCode=${result.mHttpCode}, mHttpMessage=${result.mHttpMessage}")
                
                // 记录错误响应到日志
                try {
                    val responseTime = System.currentTimeMillis() - mRequestStartTime
                    val errorBody = try {
                        // errorStream can be null, in which case the logged body is null.
                        mHttpConnect?.errorStream?.let { errorStream ->
                            val reader = BufferedReader(InputStreamReader(errorStream))
                            val stringBuilder = StringBuilder()
                            var line: String?
                            while (reader.readLine().also { line = it } != null) {
                                stringBuilder.append(line)
                            }
                            reader.close()
                            stringBuilder.toString()
                        }
                    } catch (e: IOException) {
                        "Failed to read error stream: ${e.message}"
                    }
                    mRequestId?.let {
                        val responseInfo = HttpResponseInfo(
                            it, result.mHttpCode, responseHeaders, errorBody, responseTime, System.currentTimeMillis()
                        )
                        JsonLogger.logHttpResponse(it, responseInfo)
                    }
                } catch (e: Exception) {
                    ALog.getInstance().e(TAG, "<read> Failed to log HTTP error response: ${e.message}")
                }
                // Returning here leaves mBufferReader null, because the success stream was never
                // opened.
                return result
            }

            val inputStream = mHttpConnect?.inputStream
            // No charset is passed to InputStreamReader, so the platform default is used; on
            // Android that is UTF-8.
            mBufferReader = BufferedReader(InputStreamReader(inputStream))
            val result_str = StringBuilder()
            var inputline: String?
            while (mBufferReader?.readLine().also { inputline = it } != null) {
                result_str.append(inputline)
            }
            
            val responseJson = result_str.toString()
            ALog.getInstance().d(TAG, "<read> response=$responseJson")
            
            // 记录HTTP响应
            try {
                val responseTime = System.currentTimeMillis() - mRequestStartTime
                mRequestId?.let {
                    val responseInfo = HttpResponseInfo(
                        it, result.mHttpCode, responseHeaders, responseJson, responseTime, System.currentTimeMillis()
                    )
                    JsonLogger.logHttpResponse(it, responseInfo)
                }
            } catch (e: Exception) {
                ALog.getInstance().e(TAG, "<read> Failed to log HTTP response: ${e.message}")
            }
            
            // 解析 JSON 响应
            try {
                // For example, {"code":0,"data":{…}} gives mCode 0 and sets mDataJsonObj.
                // {"code":0} with no data gives -30006. {"code":5} gives mCode 5 and leaves data
                // unread. A missing code, or a body that is not JSON, gives -30006.
                val resultJson = JSONObject(responseJson)
                result.mCode = JsonUtils.parseJsonIntValue(resultJson, "code", -30006)
                result.mMessage = JsonUtils.parseJsonStringValue(resultJson, "message", "")
                if (result.mCode == 0) {
                    // 提取 data 字段
                    result.mDataJsonObj = JsonUtils.parseJsonObject(resultJson, "data", null)
                    if (result.mDataJsonObj == null) {
                        ALog.getInstance().e(TAG, "<read> NO data json object")
                        result.mCode = -30006
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                ALog.getInstance().e(TAG, "<read> Invalied json=$responseJson")
                result.mCode = -30006
                result.mDataJsonObj = null
            }
            
            ALog.getInstance().d(TAG, "<read> done, response=$responseJson")
        } catch (ioExp: IOException) {
            ALog.getInstance().e(TAG, "<read> [IO_EXP], ioExp=$ioExp")
            // A failure while reading the status, headers or body ends up here; the log entry gets
            // status 0 and no headers.
            result.mCode = -30010
            
            // 记录异常响应
            try {
                val responseTime = System.currentTimeMillis() - mRequestStartTime
                mRequestId?.let {
                    val responseInfo = HttpResponseInfo(
                        it, 0, null, "IOException: ${ioExp.message}", responseTime, System.currentTimeMillis()
                    )
                    JsonLogger.logHttpResponse(it, responseInfo)
                }
            } catch (e: Exception) {
                ALog.getInstance().e(TAG, "<read> Failed to log HTTP exception response: ${e.message}")
            }
        }
        return result
    }

    /**
     * 直接读取 HTTP 响应（不解析 JSON）
     */
    fun readDirectly(): HttpTransport.RequestResult {
        // Uses the same status handling as read, but does not log headers or responses to
        // JsonLogger and does not parse JSON. The body text goes only to the debug log, and the
        // result carries just the status and codes.
        val result = HttpTransport.RequestResult()
        
        if (mHttpConnect == null) {
            ALog.getInstance().e(TAG, "<readDirectly> bad status")
            result.mHttpCode = 200
            result.mCode = -10004
            return result
        }

        try {
            result.mHttpCode = mHttpConnect?.responseCode ?: 0
            result.mHttpMessage = mHttpConnect?.responseMessage
            result.mCode = 0
            
            // 检查HTTP状态码，如果不是200则返回错误
            if (result.mHttpCode != 200) {
                // Unlike read, this path does not read or log the error stream for a non-200
                // status.
                result.mCode = -30007
                ALog.getInstance().e(TAG, "<readDirectly> Error mHttpCode=${result.mHttpCode}, mHttpMessage=${result.mHttpMessage}")
                return result
            }
            
            val inputStream = mHttpConnect?.inputStream
            mBufferReader = BufferedReader(InputStreamReader(inputStream))
            val result_str = StringBuilder()
            var inputline: String?
            while (mBufferReader?.readLine().also { inputline = it } != null) {
                result_str.append(inputline)
            }
            ALog.getInstance().d(TAG, "<readDirectly> done, response=$result_str")
            result.mCode = 0
        } catch (ioExp: IOException) {
            ALog.getInstance().e(TAG, "<readDirectly> [IO_EXP], ioExp=$ioExp")
            result.mCode = -30010
        }
        return result
    }
}
