/*
 * Returns the context stored in Application.application, either directly or, through
 * getContextOrNull, as null when that property is not yet initialized.
 */
package com.jallanix.sail.utils

import android.content.Context
import com.jallanix.sail.Application

object AppContextUtil {
    /**
     * 获取Application级别的Context
     */
    fun getContext(): Context = Application.application

    /**
     * 获取一个安全的Context，如果Application未初始化则返回null
     */
    fun getContextOrNull(): Context? {
        return try {
            Application.application
        } catch (e: UninitializedPropertyAccessException) {
            null
        }
    }
}
