/*
 * Builds JSON bodies for each backend endpoint and sends them, with the shared header map, through
 * HttpTransport.requestToServer. Each reply's code, message, HTTP code and data object become
 * arguments for the caller's callback. Every request method follows the same path: fill a
 * RequestParam, send it, and on a nonzero mCode forward the error at once; otherwise read fields
 * from mDataJsonObj. initialize fills mReqHeaders, which every request shares by reference, so it
 * should run before requests go out. isNeedRefreshToken reads the stored token and expiry, then
 * uses convertIsoToTimestamp and normalizeDateString to decide when a refresh is due.
 */
package com.jallanix.sail.utils

import android.text.TextUtils
import android.util.Log
import com.jallanix.sail.logger.ALog
import com.jallanix.sail.strategymgr.AccessStrategy
import com.jallanix.sail.utils.storage.StorageAdapter
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Server Request Manager
 *
 * Builds the requests to the backend server, sends them through [HttpTransport]
 * and parses the responses before handing them to the callers' callbacks.
 */
object ServerReqMgr {
    private const val TAG = "[VPN]/SrvReqMgr"

    private const val URL_BASE = "https://connect-api-prod.service.example/"

    /**
     * Each endpoint is URL_BASE plus a path, joined at compile time because both parts are const.
     */
    const val URL_VERIFYCODE = "${URL_BASE}verifycode"
    const val URL_LOGIN = "${URL_BASE}login"
    const val URL_STRATEGY_LIST = "${URL_BASE}user/strategies"
    const val URL_SCENE_INFO = "${URL_BASE}user/detectSceneInfo"
    const val URL_FEEDBACK = "${URL_BASE}user/feedback"
    const val URL_LOGOUT = "${URL_BASE}user/logout"
    const val URL_TOKEN_REFRESH = "${URL_BASE}user/refresh"
    const val URL_DETECT_IP_INFO = "${URL_BASE}user/detectIpInfo"

    /**
     * This same map object is assigned to every RequestParam, so a later initialize call also
     * changes the headers seen by requests that still hold it; it stays empty until initialize
     * runs.
     */
    var mReqHeaders = HashMap<String, String>()

    fun initialize(appVersion: String, appInfo: String) {
        // Clearing first drops any entries put in from elsewhere, so only the three headers below
        // remain after each call.
        mReqHeaders.clear()

        // REMARK: Set request headers here
        mReqHeaders["platform"] = "Android"
        mReqHeaders["appVersion"] = appVersion
        mReqHeaders["appInfo"] = appInfo
    }

    /**
     * The reply carries no data to parse here; the callback receives the account echoed back, then
     * the result code, message and HTTP code.
     */
    fun reqVerifyCode(account: String, callback: (String, Int, String, Int) -> Unit) {
        val reqParams: String

        try {
            val jsonObject = JSONObject()

            // REMARK: Set parameters here
            jsonObject.put("account", account)

            reqParams = jsonObject.toString()
        } catch (jsonExp: JSONException) {
            jsonExp.printStackTrace()
            ALog.getInstance().e(TAG, "<reqVerifyCode> [JSON_EXP] jsonExp=$jsonExp")
            return
        }

        val requestParam = HttpTransport.RequestParam()

        // Sent without a token, as is reqLogin.
        requestParam.mNeedToken = false
        requestParam.mServerUrl = URL_VERIFYCODE
        requestParam.mReqHeaders = mReqHeaders
        requestParam.mReqBody = reqParams

        HttpTransport.requestToServer(requestParam) { reqParam, reqResult ->
            ALog.getInstance().d(TAG, "<reqVerifyCode> [RESPONSE]" +
                    " mCode=" + reqResult.mCode +
                    ", mMessage=" + reqResult.mMessage +
                    ", mHttpCode=" + reqResult.mHttpCode +
                    ", mHttpMessage=" + reqResult.mHttpMessage)

            // Passing the account back lets the caller match the reply to the account it asked
            // about.
            callback(account, reqResult.mCode, reqResult.mMessage, reqResult.mHttpCode)
        }
    }

    fun reqLogin(
        account: String, password: String, verifyCode: String,
        callback: (String, Int, String, Int, String, String) -> Unit
    ) {
        val reqParams: String

        try {
            val jsonObject = JSONObject()

            // REMARK: Set parameters here
            jsonObject.put("UserName", account)
            jsonObject.put("Passwd", password)
            jsonObject.put("VerifyCode", verifyCode)

            reqParams = jsonObject.toString()
        } catch (jsonExp: JSONException) {
            jsonExp.printStackTrace()
            ALog.getInstance().e(TAG, "<reqLogin> [JSON_EXP] jsonExp=$jsonExp")
            return
        }

        val requestParam = HttpTransport.RequestParam()

        requestParam.mNeedToken = false
        requestParam.mServerUrl = URL_LOGIN
        requestParam.mReqHeaders = mReqHeaders
        requestParam.mReqBody = reqParams

        HttpTransport.requestToServer(requestParam) { reqParam, reqResult ->
            if (reqResult.mCode != 0) {
                // On a nonzero code, token and expire are passed as empty strings rather than
                // null.
                callback(account, reqResult.mCode, reqResult.mMessage, reqResult.mHttpCode, "", "")
                return@requestToServer
            }

            // Token and expire come from the data object and default to "" when the field is
            // missing.
            val token = JsonUtils.parseJsonStringValue(reqResult.mDataJsonObj, "token", "")
            val expire = JsonUtils.parseJsonStringValue(reqResult.mDataJsonObj, "expire", "")

            // The token is masked in the log, while expire is printed as is.
            ALog.getInstance().d(TAG, "<reqLogin> [RESPONSE] token=*** expire=$expire")

            callback(
                account,
                reqResult.mCode,
                reqResult.mMessage,
                reqResult.mHttpCode,
                token,
                expire
            )
        }
    }

    fun reqLogout(callback: (Int, String, Int) -> Unit) {
        val requestParam = HttpTransport.RequestParam()

        // Logout sends the stored token but no query parameters and a null body.
        requestParam.mNeedToken = true
        requestParam.mServerUrl = URL_LOGOUT
        requestParam.mReqParams = null
        requestParam.mReqHeaders = mReqHeaders
        requestParam.mReqBody = null

        HttpTransport.requestToServer(requestParam) { reqParam, reqResult ->
            if (reqResult.mCode != 0) {
                callback(reqResult.mCode, reqResult.mMessage, reqResult.mHttpCode)
                return@requestToServer
            }

            ALog.getInstance()
                .d(TAG, "<reqLogout> [RESPONSE] requestResult.mCode=${reqResult.mCode}")

            callback(reqResult.mCode, reqResult.mMessage, reqResult.mHttpCode)
        }
    }

    // Gets the strategy list.
    //
    // @param callback (code, message, httpCode, strategyList)
    fun reqStrategyList(callback: (Int, String, Int, List<AccessStrategy>) -> Unit) {
        // DebugActivity's switch: the request fails as an unreachable server's would (-30005).
        if (DebugNetworkConfig.forceStrategyListFailure) {
            callback(-30005, "forced strategy list failure", 0, emptyList())
            return
        }
        val requestParam = HttpTransport.RequestParam()

        requestParam.mReqMethod = "GET"
        requestParam.mNeedToken = true
        requestParam.mServerUrl = URL_STRATEGY_LIST
        requestParam.mReqParams = null
        requestParam.mReqHeaders = mReqHeaders
        requestParam.mReqBody = null

        HttpTransport.requestToServer(requestParam) { reqParam, reqResult ->
            val strategyList: ArrayList<AccessStrategy> =
                ArrayList<AccessStrategy>()

            // The list is created before the code check, so an error reply still hands the
            // callback an empty list.
            if (reqResult.mCode != 0) {
                callback(reqResult.mCode, reqResult.mMessage, reqResult.mHttpCode, strategyList)
                return@requestToServer
            }

            // A reply with code 0 but without the strategyList array is reported as -30007,
            // keeping the real HTTP code.
            val stragetList: JSONArray? =
                JsonUtils.parseJsonArray(reqResult.mDataJsonObj, "strategyList")
            if (stragetList == null) {
                ALog.getInstance().e(TAG, "<reqStrategyList>  no field: stragetList")
                callback(
                    -30007,
                    "no field: stragetList",
                    reqResult.mHttpCode,
                    emptyList<AccessStrategy>()
                )
                return@requestToServer
            }

            for (jsonIndex in 0..<stragetList.length()) {
                val stragetObject = stragetList.getJSONObject(jsonIndex)

                val strategyId =
                    JsonUtils.parseJsonStringValue(stragetObject, "strategyId", "")
                val subscribeUrl =
                    JsonUtils.parseJsonStringValue(stragetObject, "subscribeUrl", "")
                val regionId = JsonUtils.parseJsonStringValue(stragetObject, "regionId", "")
                val officeId = JsonUtils.parseJsonStringValue(stragetObject, "officeId", "")
                // The description object is optional and is read with a null default.
                val descObj = JsonUtils.parseJsonObject(stragetObject, "description", null)

                val descCn: String?
                val descUs: String?
                if (descObj != null) {
                    descCn = JsonUtils.parseJsonStringValue(descObj, "zh_cn", null)
                    descUs = JsonUtils.parseJsonStringValue(descObj, "zh_us", null)
                } else {
                    descCn = ""
                    descUs = ""
                }

                // Entries missing strategyId or subscribeUrl are skipped after parsing, so the
                // list can be shorter than the array; three entries, one without a subscribeUrl,
                // give two strategies.
                if (TextUtils.isEmpty(strategyId) || TextUtils.isEmpty(subscribeUrl)) {
                    continue
                }

                strategyList.add(
                    AccessStrategy(
                        strategyId,
                        subscribeUrl,
                        regionId,
                        officeId,
                        descCn,
                        descUs
                    )
                )
            }

            ALog.getInstance().d(TAG, "<reqStrategyList> [RESPONSE] strategyList=$strategyList")

            // Success is reported with the original code and message even when every entry was
            // skipped.
            callback(reqResult.mCode, reqResult.mMessage, reqResult.mHttpCode, strategyList)
        }
    }

    fun reqSceneInfo(
        wifiName: String,
        latitude: String,
        longitude: String,
        callback: (Int, String, Int, String, String) -> Unit
    ) {
        // Same debug switch pattern as reqStrategyList: the callback fires at once and nothing is
        // sent.
        if (DebugNetworkConfig.forceSceneInfoFailure) {
            callback(-30005, "forced scene info failure", 0, "", "")
            return
        }
        val reqParams: String

        try {
            val jsonObject = JSONObject()

            // REMARK: Set parameters here
            val networkObject = JSONObject()
            // The body nests the values as
            // {"network":{"wifiName":…},"location":{"latitude":…,"longitude":…}}, with the
            // coordinates sent as strings.
            networkObject.put("wifiName", wifiName)
            jsonObject.put("network", networkObject)

            val locationObject = JSONObject()
            locationObject.put("latitude", latitude)
            locationObject.put("longitude", longitude)
            jsonObject.put("location", locationObject)

            reqParams = jsonObject.toString()
        } catch (jsonExp: JSONException) {
            jsonExp.printStackTrace()
            ALog.getInstance().e(TAG, "<reqSceneInfo> [JSON_EXP] jsonExp=$jsonExp")
            // A JSON failure here is reported as -10001 with HTTP code 200 and empty ids, and no
            // request is sent.
            callback(-10001, "", 200, "", "")
            return
        }

        val requestParam = HttpTransport.RequestParam()

        requestParam.mNeedToken = true
        requestParam.mServerUrl = URL_SCENE_INFO
        requestParam.mReqHeaders = mReqHeaders
        requestParam.mReqBody = reqParams
        // Logging of the request body is turned off for this body of Wi-Fi name and coordinates.
        requestParam.mLogBody = false

        HttpTransport.requestToServer(requestParam) { reqParam, reqResult ->
            if (reqResult.mCode != 0) {
                callback(reqResult.mCode, reqResult.mMessage, reqResult.mHttpCode, "", "")
                return@requestToServer
            }

            val regionId = JsonUtils.parseJsonStringValue(reqResult.mDataJsonObj, "regionId", "")
            val officeIdOld = JsonUtils.parseJsonStringValue(reqResult.mDataJsonObj, "officeId", "")

            // REMARK: Adjust 'officeIdOld' start field to upper case

            val officeId = if (officeIdOld.isNotEmpty()) {
                officeIdOld[0].toString().uppercase(Locale.ROOT) + officeIdOld.substring(1)
            } else {
                officeIdOld
            }

            ALog.getInstance()
                .d(TAG, "<reqSceneInfo> [RESPONSE] regionId=$regionId officeId=$officeId")

            callback(
                reqResult.mCode,
                reqResult.mMessage,
                reqResult.mHttpCode,
                regionId,
                officeId
            )
        }
    }

    fun reqFeedback(
        strategyId: String, issueType: Int, issueDesc: String, invalidWebDesc: String,
        callback: (Int, String, Int) -> Unit
    ) {
        // REMARK: Set parameters here
        val reqParams: String

        try {
            val jsonObject = JSONObject()
            // The strategy id goes under the key acceeStrategy, while the other three keys match
            // their parameters.
            jsonObject.put("acceeStrategy", strategyId)
            jsonObject.put("issueType", issueType)
            jsonObject.put("issueDescription", issueDesc)
            jsonObject.put("invalidWebDesc", invalidWebDesc)
            reqParams = jsonObject.toString()
        } catch (jsonExp: JSONException) {
            jsonExp.printStackTrace()
            ALog.getInstance().e(TAG, "<reqIssueReport> [JSON_EXP] jsonExp=$jsonExp")
            return
        }

        val requestParam = HttpTransport.RequestParam()

        requestParam.mNeedToken = true
        requestParam.mServerUrl = URL_FEEDBACK
        requestParam.mReqHeaders = mReqHeaders
        requestParam.mReqBody = reqParams

        // Success and failure pass the same three values; the only difference is the log line on
        // success.
        HttpTransport.requestToServer(requestParam) { _, requestResult ->
            if (requestResult.mCode != 0) {
                callback(requestResult.mCode, requestResult.mMessage, requestResult.mHttpCode)
                return@requestToServer
            }
            ALog.getInstance().d(TAG, "<reqIssueReport> [RESPONSE] done")
            callback(requestResult.mCode, requestResult.mMessage, requestResult.mHttpCode)
        }
    }

    fun reqTokenRefresh(callback: (Int, String, Int, String?, String?) -> Unit) {
        val requestParam = HttpTransport.RequestParam()

        requestParam.mNeedToken = true
        requestParam.mServerUrl = URL_TOKEN_REFRESH
        requestParam.mReqHeaders = mReqHeaders
        // The body is an empty string, not null as in reqLogout.
        requestParam.mReqBody = ""

        HttpTransport.requestToServer(requestParam) { reqParam, reqResult ->
            if (reqResult.mCode != 0) {
                // Failure passes null for both values, while success passes strings that may be ""
                // if the fields are missing.
                callback(reqResult.mCode, reqResult.mMessage, reqResult.mHttpCode, null, null)
                return@requestToServer
            }

            val newToken = JsonUtils.parseJsonStringValue(reqResult.mDataJsonObj, "token", "")
            val newExpire = JsonUtils.parseJsonStringValue(reqResult.mDataJsonObj, "expire", "")

            ALog.getInstance()
                .d(TAG, "<reqTokenRefresh> [RESPONSE] newToken=*** newExpire=$newExpire")

            callback(
                reqResult.mCode,
                reqResult.mMessage,
                reqResult.mHttpCode,
                newToken,
                newExpire
            )
        }
    }

    fun reqDetectIpInfo(callback: (Int, String, Int, String?, String?) -> Unit) {
        // An empty POST body; the server works from the token and headers alone.
        val reqParams = ""

        val requestParam = HttpTransport.RequestParam()

        requestParam.mReqMethod = "POST"
        requestParam.mNeedToken = true
        requestParam.mServerUrl = URL_DETECT_IP_INFO
        requestParam.mReqHeaders = mReqHeaders
        requestParam.mReqBody = reqParams
        requestParam.mLogBody = false

        HttpTransport.requestToServer(requestParam) { _, result ->
            if (result.mCode != 0) {
                callback(result.mCode, result.mMessage, result.mHttpCode, null, null)
                return@requestToServer
            }

            val dataJson = result.mDataJsonObj

            // A code-0 reply without a data object and one with an empty ip both give -30006, so a
            // non-null ip reaches the caller only on real success; isp may still be "".
            if (dataJson == null) {
                ALog.getInstance().e(TAG, "<reqDetectIpInfo> No data in response")
                callback(-30006, "no data in response", result.mHttpCode, null, null)
                return@requestToServer
            }

            val ip = JsonUtils.parseJsonStringValue(dataJson, "ip", "")
            val isp = JsonUtils.parseJsonStringValue(dataJson, "isp", "")

            if (ip.isEmpty()) {
                ALog.getInstance()
                    .e(TAG, "<reqDetectIpInfo> IP is empty, dataJson=$dataJson")
                callback(-30006, "IP is empty", result.mHttpCode, null, null)
                return@requestToServer
            }

            ALog.getInstance().d(TAG, "<reqDetectIpInfo> [RESPONSE] ip=$ip isp=$isp")

            callback(result.mCode, result.mMessage, result.mHttpCode, ip, isp)
        }
    }

    /**
     * Returns true only when token, account and expire are stored, duration is positive, and the
     * hours left are at most half of duration; with duration 168 and expiry 80 hours away, 80 ≤ 84
     * gives true.
     */
    fun isNeedRefreshToken(): Boolean {
        val token = StorageAdapter.getValue("KEY_TOKEN", "")
        val account = StorageAdapter.getValue("KEY_ACCOUNT", "")
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(account)) {
            return false
        }

        val expire = StorageAdapter.getValue("KEY_EXPIRE", "")
        val duration = StorageAdapter.getValue("KEY_DURATION", 0L)
        if (TextUtils.isEmpty(expire) || duration <= 0L) {
            return false
        }

        // Hours since the epoch
        val currTimestamp = System.currentTimeMillis() / 1000 / 3600
        // An expire string that cannot be parsed yields 0, so expireTimestamp is 0, the difference
        // is large and negative, and a refresh is requested.
        val expireTimestamp = convertIsoToTimestamp(expire) / 1000 / 3600
        val timestampDiff = expireTimestamp - currTimestamp
        if (timestampDiff <= duration / 2) {
            ALog.getInstance().d(
                TAG,
                "<isNeedRefreshToken> token need refresh, currTimestamp=$currTimestamp, expireTimestamp=$expireTimestamp, timestampDiff=$timestampDiff, duration=$duration"
            )
            return true
        }

        return false
    }

    // Convert time string in ISO 8601 format into Unix timestamp (milliseconds)
    // param dateString ISO 8601 format date string
    // return Unix timestamp (milliseconds), or 0 if the string can't be parsed
    fun convertIsoToTimestamp(dateString: String): Long {
        // Normalizing first lets a single fixed pattern parse every supported input form.
        val normalizedDate = normalizeDateString(dateString)

        // The pattern needs exactly three millisecond digits and a literal Z, so the zone is set
        // to UTC by hand instead of parsed; a new formatter is built on each call.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
        sdf.timeZone = TimeZone.getTimeZone("UTC")

        return try {
            val date = sdf.parse(normalizedDate)
            if (date == null) {
                ALog.getInstance()
                    .e(TAG, "<convertIsoToTimestamp> fail to parse, dateString=$dateString")
                return 0
            }
            return date.time
        } catch (exp: Exception) {
            exp.printStackTrace()
            ALog.getInstance()
                .e(TAG, "<convertIsoToTimestamp> [EXP] exp=$exp, dateString=$dateString")

            return 0
        }
    }

    // Helper function to normalize various date formats into "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
    // param dateString The raw date string
    // return A normalized date string in UTC
    private fun normalizeDateString(dateString: String): String {
        // Surrounding whitespace is trimmed so that the end-anchored regexes below can match.
        var dateText = dateString.trim()

        // Check for timezone offset (e.g., "+08:00" at the end)
        val offsetRegex = "([+-]\\d{2}):(\\d{2})$".toRegex()
        // Only a ±HH:MM offset at the very end is recognized; "+0800" does not match and falls
        // through to the Z check.
        val offsetMatch = offsetRegex.find(dateText)
        if (offsetMatch != null) {
            // Extract offset parts
            val offsetSign = if (offsetMatch.groupValues[1][0] == '+') 1 else -1
            val offsetHours = offsetMatch.groupValues[1].substring(1).toInt()
            val offsetMinutes = offsetMatch.groupValues[2].toInt()
            // "+08:00" gives 480 minutes and "-05:30" gives -330.
            val offsetTotalMinutes = offsetSign * (offsetHours * 60 + offsetMinutes)

            // Remove offset from the string for parsing
            val strWithoutOffset = dateText.substring(0, offsetMatch.range.first)

            // The fraction is optional, but the rest must be a full yyyy-MM-ddTHH:mm:ss date-time
            // ending the string once the offset is removed.
            val fractionalRegex = "(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(\\.\\d+)?$".toRegex()
            val fractionalMatch = fractionalRegex.find(strWithoutOffset)
            if (fractionalMatch != null) {
                val baseDateTime = fractionalMatch.groupValues[1]
                val fractionalPart = fractionalMatch.groupValues.getOrNull(2) ?: ""

                // fractionalPart includes the dot, so a length above 1 means digits follow; ".5"
                // becomes "500" and ".642630033" becomes "642".
                val millis = if (fractionalPart.length > 1) {
                    // Take up to 3 digits, padded if needed
                    fractionalPart.substring(1).take(3).padEnd(3, '0')
                } else {
                    "000"
                }

                // Parse the base date and apply offset (remove timezone offset)
                val sdf = SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss",
                    Locale.getDefault()
                )
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                try {
                    val date = sdf.parse(baseDateTime)
                    if (date != null) {
                        // Subtracting the offset converts local time to UTC: 10:00:00 at +08:00
                        // loses 480 × 60 × 1000 = 28,800,000 ms and becomes 02:00:00.
                        val adjustedTime = date.time - (offsetTotalMinutes * 60 * 1000)
                        val adjustedDate = Date(adjustedTime)
                        val utcSdf = SimpleDateFormat(
                            "yyyy-MM-dd'T'HH:mm:ss",
                            Locale.getDefault()
                        )
                        utcSdf.timeZone = TimeZone.getTimeZone("UTC")
                        // The kept millisecond digits are appended unchanged, giving a string such
                        // as "…T02:00:00.500Z" that fits the pattern in convertIsoToTimestamp.
                        return utcSdf.format(adjustedDate) + "." + millis + "Z"
                    }
                } catch (e: Exception) {
                    ALog.getInstance().e(
                        TAG,
                        "<normalizeDateString> [EXP] Failed to parse dateTime: " + baseDateTime + ", exp=" + e
                    )
                }
            }
        } else if (dateText.endsWith("Z")) {
            // UTC time with or without milliseconds
            if (!dateText.contains(".")) {
                // Without a fraction, ".000" is inserted before Z, so "…:31Z" becomes "…:31.000Z".
                dateText = dateText.replace("Z", ".000Z")
            }
            // Normalize milliseconds to 3 digits
            val regex = "\\.(\\d+)(Z)".toRegex()
            // Fraction digits are cut or padded to exactly three, so ".642630033Z" becomes ".642Z"
            // and ".5Z" becomes ".500Z".
            return regex.replace(dateText) { matchResult ->
                val milli = matchResult.groupValues[1]
                val zMark = matchResult.groupValues[2]
                "." + milli.take(3).padEnd(3, '0') + zMark
            }
        }

        // If we can't parse it, return the trimmed original string (will cause an error later)
        ALog.getInstance().w(TAG, "<normalizeDateString> [WARN] Unsupported date format: $dateString")
        return dateText
    }

    /**
     * Logs the millisecond difference between two pairs of converted times; within the first pair
     * the time of day and fraction are equal, so diff12 comes out as a whole number of days in
     * milliseconds.
     */
    fun unitTestTimeConvert() {
        val t1 = convertIsoToTimestamp("2025-04-22T06:51:31.642630033Z")
        val t2 = convertIsoToTimestamp("2025-04-29T06:51:31.642630033Z")
        val diff12 = t2 - t1
        Log.d(TAG, "<unitTestTimeConvert> diff12=$diff12")
        val t3 = convertIsoToTimestamp("2025-03-22T18:00:00.122630033Z")
        val t4 = convertIsoToTimestamp("2025-04-07T19:00:00.122630033Z")
        val diff34 = t4 - t3
        Log.d(TAG, "<unitTestTimeConvert> diff34=$diff34")
    }
}
