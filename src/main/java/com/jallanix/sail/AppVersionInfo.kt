/*
 * Holds the version data parsed from the update-check response: latest number, name and URL, plus
 * minimum number and name, with a toString for logging.
 */
package com.jallanix.sail

class AppVersionInfo {
    var mLastVerNumber: Int = 0
    var mLastVerName: String? = null
    var mLastVerUrl: String? = null
    var mMinVerNumber: Int = 0
    var mMinVerName: String? = null

    override fun toString(): String {
        return "{ mLastVerNumber=" + mLastVerNumber + ", mLastVerName=" + mLastVerName + ", mLastVerUrl=" + mLastVerUrl + ", mMinVerNumber=" + mMinVerNumber + ", mMinVerName=" + mMinVerName + " }"
    }
}
