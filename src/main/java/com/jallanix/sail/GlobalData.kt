/*
 * Holds mutable process-wide flags and display values, plus a helper that shortens long
 * identifiers for display.
 */
package com.jallanix.sail

object GlobalData {
    private const val TAG = "[VPN]/GlobalData"
    enum class ACCOUNT_TEAM {Weidu, Other}
    var mAppReady: Boolean = false
    var mAccountTeam = ACCOUNT_TEAM.Other
    var mSrvStatusText: String = ""
    var mNavigatorHeight: Int = 124
    private const val START_INDEX = 0
    private const val END_INDEX_ID = 16

    /**
     * Strings under 16 characters, or null, return unchanged; longer ones keep their first 16
     * characters plus "***", so a 20-character value becomes 19 characters.
     */
    fun obfuscate(original: String?): String? {
        if (original == null || original.length < END_INDEX_ID){
            return original
        }
        // 提取字符串的子串
        val subStr = original.substring(START_INDEX, END_INDEX_ID)
        // 在子串后面加上"***"
        return "$subStr***"
    }
}
