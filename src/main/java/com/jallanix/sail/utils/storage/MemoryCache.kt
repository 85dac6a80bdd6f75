/*
 * Keeps arbitrary values in a ConcurrentHashMap keyed by string and capped at MAX_CACHE_SIZE
 * entries. put stores a timestamped entry, and when the map is full and the key is new it first
 * evicts the entry with the smallest timestamp. Putting null deletes the key. get and contains
 * check each entry's isExpired before answering.
 */
package com.jallanix.sail.utils.storage

import java.util.concurrent.ConcurrentHashMap

/**
 * 通用内存缓存
 * 
 * 提供带容量限制的内存缓存。
 */
object MemoryCache {
    private const val TAG = "MemoryCache"
    
    // 简单的缓存条目
    private data class CacheEntry(
        val value: Any?,
        val timestamp: Long = System.currentTimeMillis()
    ) {
        fun isExpired(): Boolean = false
    }
    
    private val cache = ConcurrentHashMap<String, CacheEntry>()
    
    // 缓存 TTL：5 分钟
    private const val CACHE_TTL_MS = 5 * 60 * 1000L
    // 缓存容量限制
    private const val MAX_CACHE_SIZE = 100
    
    /**
     * 获取缓存值
     * @param key 缓存键
     * @return 缓存的值，如果不存在或已过期返回 null
     */
    fun get(key: String): Any? {
        val entry = cache[key] ?: return null
        if (entry.isExpired()) {
            cache.remove(key)
            return null
        }
        
        return entry.value
    }
    
    /**
     * 设置缓存值
     * @param key 缓存键
     * @param value 缓存值，为 null 时删除该键
     */
    fun put(key: String, value: Any?) {
        if (value == null) {
            cache.remove(key)
            return
        }
        
        // 如果达到容量限制，清理最旧的条目
        if (cache.size >= MAX_CACHE_SIZE && !cache.containsKey(key)) {
            evictOldest()
        }
        
        cache[key] = CacheEntry(value)
    }
    
    /**
     * 删除缓存条目
     * @param key 缓存键
     */
    fun remove(key: String) {
        cache.remove(key)
    }
    
    /**
     * 清空所有缓存
     */
    fun clear() {
        cache.clear()
    }
    
    /**
     * 检查是否包含指定键
     * @param key 缓存键
     * @return 是否包含
     */
    fun contains(key: String): Boolean {
        val entry = cache[key] ?: return false
        if (entry.isExpired()) {
            return false
        }
        return true
    }
    
    /**
     * 清理最旧的缓存条目
     */
    private fun evictOldest() {
        // Scans every entry once to find the smallest timestamp. On ties the first entry seen
        // wins, and ConcurrentHashMap does not define that iteration order.
        if (cache.isEmpty()) return
        
        var oldestKey: String? = null
        var oldestTimestamp = Long.MAX_VALUE
        
        for ((key, entry) in cache) {
            if (entry.timestamp < oldestTimestamp) {
                oldestTimestamp = entry.timestamp
                oldestKey = key
            }
        }
        
        oldestKey?.let { cache.remove(it) }
    }
    
    /**
     * 获取缓存统计信息
     */
    fun getStats(): CacheStats {
        // size is read once, at the moment of the call, and can change right after.
        return CacheStats(
            size = cache.size,
            maxSize = MAX_CACHE_SIZE
        )
    }
    
    /**
     * 缓存统计信息
     */
    data class CacheStats(
        val size: Int,
        val maxSize: Int
    )
}
