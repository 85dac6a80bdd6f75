/*
 * Asks the update server for version data on a background IO coroutine and reports the parsed
 * result through a callback. setHeaderInfo fills the shared header map, and each later
 * checkAppVersion call copies that map onto its GET request, so headers set after a request starts
 * are not sent with it. The response body is read into one string, parsed as JSON into an
 * AppVersionInfo and passed along with true. A non-200 status, a missing JSON key or any other
 * exception leads to false with null.
 */
package com.jallanix.sail

import com.jallanix.sail.logger.ALog
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

object AppVersionMgr {

    private const val URL_BASE: String = "https://update-server.example/"
    const val APP_VER_URL = URL_BASE + "queryClientUpdate"

    private const val TAG = "[LXHVPN]/VERMGR"
    private const val HTTP_CONNECT_TIMEOUT = 5000
    private const val HTTP_READ_TIMEOUT = 5000

    /**
     * Shared by every request; when it is empty, the request goes out with no custom headers.
     */
    var mReqHeaders: HashMap<String, String> = HashMap()

    /**
     * Clears the earlier entries first, so each call replaces the whole header set rather than
     * adding to it.
     */
    fun setHeaderInfo(appVersion: String, appInfo: String) {
        mReqHeaders.clear()
        mReqHeaders["platform"] = "Android"
        mReqHeaders["appVersion"] = appVersion
        mReqHeaders["appInfo"] = appInfo
    }

    fun checkAppVersion(callback: (success: Boolean, versionInfo: AppVersionInfo?) -> Unit) {
        // Returns at once; the callback is invoked later on an IO worker thread, not on the
        // caller's thread.
        GlobalScope.launch(Dispatchers.IO) {

            var conn: HttpURLConnection? = null
            try {
                val url = URL(APP_VER_URL)
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = HTTP_CONNECT_TIMEOUT
                conn.readTimeout = HTTP_READ_TIMEOUT

                if (mReqHeaders.size > 0) {
                    for ((key, value) in mReqHeaders) {
                        conn.setRequestProperty(key, value)
                    }
                }

                // Only status 200 counts as success; other 2xx codes such as 204 go to the error
                // branch.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {

                    val reader = BufferedReader(InputStreamReader(conn.inputStream))
                    var response: String = ""
                    reader.use {
                        var line = reader.readLine()

                        while (null != line) {
                            // readLine strips line terminators, so a multi-line body is joined
                            // without newlines; JSON parsing still works because whitespace
                            // between tokens is optional.
                            response += line
                            line = reader.readLine()
                        }
                    }

                    // Parsing JSON
                    ALog.getInstance().d(TAG, "<checkAppVersion> url=$APP_VER_URL response=$response")

                    try {
                        val jsonObject = JSONObject(response)
                        val appVersionInfo = AppVersionInfo()

                        // getInt and getString throw JSONException when a key is absent or its
                        // value cannot be coerced, so all five keys must be present for success.
                        appVersionInfo.mLastVerNumber = jsonObject.getInt("lastVerNumber")
                        appVersionInfo.mLastVerName = jsonObject.getString("lastVerName")
                        appVersionInfo.mLastVerUrl = jsonObject.getString("lastVerUrl")
                        appVersionInfo.mMinVerNumber = jsonObject.getInt("minVerNumber")
                        appVersionInfo.mMinVerName = jsonObject.getString("minVerName")

                        callback(true, appVersionInfo)
                    } catch (jsonExp: JSONException) {
                        jsonExp.printStackTrace()
                        ALog.getInstance().e(TAG, "<checkAppVersion> [JSONException] jsonExp=$jsonExp")
                        callback(false, null)
                    }

                } else {
                    ALog.getInstance().d(TAG, "<checkAppVersion> [ERROR] responseCode=${conn.responseCode}, responseMessage=${conn.responseMessage}")
                    callback(false, null)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                ALog.getInstance().e(TAG, "<checkAppVersion> [EXCEPTION] exp=$e")
                callback(false, null)
            } finally {
                // Runs on both success and failure paths to release the connection; conn stays
                // null if URL creation or openConnection threw.
                conn?.disconnect()
            }
        }
    }
}
