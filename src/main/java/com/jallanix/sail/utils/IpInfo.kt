package com.jallanix.sail.utils

/**
 * IP地址信息
 *
 * @param ip IP地址
 * @param isp ISP信息
 */
data class IpInfo(
    val ip: String,
    val isp: String
)
