/*
 * Asks ServerReqMgr for the current IP address and ISP, and reduces its error code, message, HTTP
 * code, IP and ISP to a success flag plus an IpInfo. A nonzero error code or a null or empty IP
 * counts as failure and yields null, while a missing ISP is shown as "--".
 */
package com.jallanix.sail.utils

import com.jallanix.sail.logger.ALog

/**
 * IP信息服务（单例）
 * 负责获取当前IP地址和ISP信息
 */
object IpInfoService {

    private const val TAG = "[VPN]/IpInfoService"

    /**
     * 获取IP信息
     * @param callback 回调函数 (success: Boolean, ipInfo: IpInfo?)
     */
    fun fetchIpInfo(callback: (success: Boolean, ipInfo: IpInfo?) -> Unit) {
        ServerReqMgr.reqDetectIpInfo { errCode, errMessage, httpCode, ip, isp ->
            if (errCode == 0 && !ip.isNullOrEmpty()) {
                val ipInfo = IpInfo(
                    ip = ip,
                    isp = if (isp.isNullOrEmpty()) "--" else isp
                )
                ALog.getInstance().d(TAG, "<fetchIpInfo> Success: ip=${ipInfo.ip}, isp=${ipInfo.isp}")
                callback(true, ipInfo)
            } else {
                ALog.getInstance().e(TAG, "<fetchIpInfo> Request failed: errCode=$errCode, errMessage=$errMessage, httpCode=$httpCode")
                callback(false, null)
            }
        }
    }
}
