/*
 * Holds an in-memory copy of the legacy SharedPreferences file named by BrandConfig so that
 * migration code can read old values without touching disk on each lookup. One of the two load
 * methods has to run first; otherwise every getter returns null. Both load methods copy every
 * entry into the cache and set isLoaded, which turns later load calls into no-ops.
 * clearSharedPreferences empties both the file and the cache and resets that flag. The typed
 * getters look up the key as given and, on a miss or a type mismatch, retry with the old key that
 * StorageKey.KEY_MAPPING maps to it.
 */
package com.jallanix.sail.utils.storage

import android.content.Context

import androidx.core.content.edit

import com.jallanix.sail.brand.BrandConfig
import com.jallanix.sail.logger.ALog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 旧版数据缓存管理器（迁移专用）
 * 
 * 用于缓存从旧版 SharedPreferences 读取的数据。
 * 
 * 特性：
 * - 使用品牌配置中的旧版 SharedPreferences 名称
 * - 支持 key 映射（新 key 未命中时回退到旧 key）
 * - 提供同步和异步初始化方法
 */
object LegacyDataCache {
    private const val TAG = "LegacyDataCache"
    /**
     * Keys are the names stored in the legacy file and values are as SharedPreferences returned
     * them. Only the load methods fill it; remove and clearSharedPreferences empty it.
     */
    private val cache = mutableMapOf<String, Any?>()
    /**
     * Set only after a load gets through without an exception, so a failed load leaves it false
     * and the next call tries again.
     */
    var isLoaded = false
        private set
    
    /**
     * 旧版 SharedPreferences 名称（从品牌配置获取）
     */
    val PREF_NAME: String
        get() = BrandConfig.legacyPrefName
    
    // 将新 key 反向映射为旧 key，无映射时返回原 key
    private fun mapToOldKey(key: String): String {
        // KEY_MAPPING goes from old key to new key, so inverting it lets a new key find its old
        // name. For example, an entry old_x -> new_x makes mapToOldKey("new_x") return "old_x",
        // and an unmapped key comes back unchanged. The inverse is rebuilt on every call, and if
        // two old keys map to one new key the later one in iteration order wins.
        val reverseMapping = StorageKey.KEY_MAPPING.entries.associate { it.value to it.key }
        return reverseMapping[key] ?: key
    }
    
    /**
     * 从 SharedPreferences 同步初始化缓存（阻塞方式）
     */
    fun loadFromSharedPreferencesSync(context: Context) {
        // Once loaded, the cache is not refreshed from the file until clearSharedPreferences
        // resets the flag.
        if (isLoaded) {
            ALog.getInstance().d(TAG, "Data already loaded, skipping")
            return
        }
        
        try {
            val startTime = System.currentTimeMillis()
            
            val sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            val allPrefs = sharedPreferences.all
            
            // Entries are copied into cache once, so later writes to the file are not reflected
            // here.
            for ((key, value) in allPrefs) {
                cache[key] = value
            }
            
            // Only key names are logged, not values.
            ALog.getInstance().d(TAG, "<loadFromSharedPreferencesSync> Cache contents (${cache.size} keys):")
            for (key in cache.keys) {
                ALog.getInstance().d(TAG, "  - $key")
            }
            
            isLoaded = true
            val elapsed = System.currentTimeMillis() - startTime
            ALog.getInstance().d(TAG, "<loadFromSharedPreferencesSync> Loaded ${cache.size} entries from SharedPreferences (sync, ${elapsed}ms)")
        } catch (e: Exception) {
            ALog.getInstance().e(TAG, "<loadFromSharedPreferencesSync> Failed to load SharedPreferences data: ${e.message}")
        }
    }
    
    /**
     * 从 SharedPreferences 异步初始化缓存
     */
    suspend fun loadFromSharedPreferences(context: Context) {
        // Does the same steps as the sync loader, without timing or per-key logging, but moves the
        // file read onto the IO dispatcher.
        withContext(Dispatchers.IO) {
            if (isLoaded) {
                ALog.getInstance().d(TAG, "Data already loaded, skipping")
                return@withContext
            }
            
            try {
                val sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                val allPrefs = sharedPreferences.all
                
                for ((key, value) in allPrefs) {
                    cache[key] = value
                }
                
                isLoaded = true
                ALog.getInstance().d(TAG, "Loaded ${cache.size} entries from SharedPreferences")
            } catch (e: Exception) {
                ALog.getInstance().e(TAG, "Failed to load SharedPreferences data: ${e.message}")
            }
        }
    }
    
    /**
     * 获取缓存的字符串值
     * 
     * 未命中时尝试映射后的旧 key
     */
    fun getString(key: String): String? {
        (cache[key] as? String)?.let { value ->
            return value
        }
        
        // The fallback runs only when a mapping exists. A value present under key but of another
        // type also falls through, so an Int stored under key makes getString look at the old key.
        val oldKey = mapToOldKey(key)
        if (oldKey != key) {
            (cache[oldKey] as? String)?.let { value ->
                ALog.getInstance().d(TAG, "<getString> Key mapped: $key -> $oldKey")
                return value
            }
        }
        
        return null
    }
    
    /**
     * 移除缓存的值（新 key 及其映射的旧 key）
     */
    fun remove(key: String) {
        // Drops both the new and the old name so that getters cannot fall back to the legacy
        // value. For an unmapped key the second removal repeats the first and changes nothing.
        cache.remove(key)
        cache.remove(mapToOldKey(key))
    }

    /**
     * 获取缓存的整数值
     * 
     * 未命中时尝试映射后的旧 key
     */
    fun getInt(key: String): Int? {
        (cache[key] as? Int)?.let { value ->
            return value
        }
        
        val oldKey = mapToOldKey(key)
        if (oldKey != key) {
            (cache[oldKey] as? Int)?.let { value ->
                ALog.getInstance().d(TAG, "<getInt> Key mapped: $key -> $oldKey")
                return value
            }
        }
        
        return null
    }
    
    /**
     * 获取缓存的长整数值
     * 
     * 未命中时尝试映射后的旧 key
     */
    fun getLong(key: String): Long? {
        // Also accepts Int and numeric strings. For example, Int 7 gives 7L and "123" gives 123L,
        // while "abc" gives null and so triggers the old-key fallback.
        val direct = when (val value = cache[key]) {
            is Long -> value
            is Int -> value.toLong()
            is String -> value.toLongOrNull()
            else -> null
        }
        if (direct != null) {
            return direct
        }
        
        val oldKey = mapToOldKey(key)
        if (oldKey != key) {
            val result = when (val value = cache[oldKey]) {
                is Long -> value
                is Int -> value.toLong()
                is String -> value.toLongOrNull()
                else -> null
            }
            if (result != null) {
                ALog.getInstance().d(TAG, "<getLong> Key mapped: $key -> $oldKey")
                return result
            }
        }
        
        return null
    }
    
    /**
     * 获取缓存的布尔值
     * 
     * 未命中时尝试映射后的旧 key
     */
    fun getBoolean(key: String): Boolean? {
        (cache[key] as? Boolean)?.let { value ->
            return value
        }
        
        // Only stored Boolean values count; strings such as "true" are not parsed, unlike in
        // getLong and getFloat.
        val oldKey = mapToOldKey(key)
        if (oldKey != key) {
            (cache[oldKey] as? Boolean)?.let { value ->
                ALog.getInstance().d(TAG, "<getBoolean> Key mapped: $key -> $oldKey")
                return value
            }
        }
        
        return null
    }
    
    /**
     * 获取缓存的浮点数值
     * 
     * 未命中时尝试映射后的旧 key
     */
    fun getFloat(key: String): Float? {
        // Double is narrowed to Float, and strings are parsed, so "1.5" gives 1.5f.
        val direct = when (val value = cache[key]) {
            is Float -> value
            is Double -> value.toFloat()
            is String -> value.toFloatOrNull()
            else -> null
        }
        if (direct != null) {
            return direct
        }
        
        val oldKey = mapToOldKey(key)
        if (oldKey != key) {
            val result = when (val value = cache[oldKey]) {
                is Float -> value
                is Double -> value.toFloat()
                is String -> value.toFloatOrNull()
                else -> null
            }
            if (result != null) {
                ALog.getInstance().d(TAG, "<getFloat> Key mapped: $key -> $oldKey")
                return result
            }
        }
        
        return null
    }
    
    /**
     * 清除 SharedPreferences 中的数据
     * 
     * 同时清除 SharedPreferences 和内存缓存
     */
    suspend fun clearSharedPreferences(context: Context): Int {
        return withContext(Dispatchers.IO) {
            try {
                val sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                // The core-ktx edit block applies the change asynchronously by default, so the
                // file write may finish after this returns, while the cache below is emptied at
                // once.
                sharedPreferences.edit {
                    clear()
                }
                cache.clear()
                // Resetting the flag lets a later load read the file again.
                isLoaded = false
                
                ALog.getInstance().d(TAG, "Cleared SharedPreferences data and memory cache")
            } catch (e: Exception) {
                // If clearing the file throws, the cache and the flag are left as they were.
                ALog.getInstance().e(TAG, "Failed to clear SharedPreferences data")
            }
        }
    }
    
    /**
     * 获取缓存大小
     */
    fun size(): Int = cache.size
    
    /**
     * 检查是否包含指定 key
     */
    fun contains(key: String): Boolean = cache.containsKey(key)
}
