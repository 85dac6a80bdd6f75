/*
 * Typed settings store kept as one process-wide object, with a key-value database behind an
 * in-memory cache and a legacy fallback. Reads try MemoryCache, then the database (caching any
 * hit), then LegacyDataCache, and then the caller's default. Writes go to the database first and
 * then to the cache, and a null value removes the key. Getters log any exception and return the
 * default, while setters, remove, clear and putAll log it and rethrow it as StorageException. The
 * suspend variants move the same work onto Dispatchers.IO, and putAll writes a whole map inside
 * one database transaction.
 */
package com.jallanix.sail.utils.storage

import com.jallanix.sail.Application
import com.jallanix.sail.brand.BrandConfig
import com.jallanix.sail.database.preference.KeyValueDatabase
import com.jallanix.sail.database.preference.KeyValueEntity
import com.jallanix.sail.logger.ALog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object StorageManager {
    private const val TAG = "StorageManager"

    /**
     * Kotlin's lazy is synchronized by default, so the database is opened once, on first use by
     * any accessor. The parent folder of settings.db is created before getDatabase opens the file.
     */
    internal val database: KeyValueDatabase by lazy {
        val dbPath = Application.application.getDatabasePath("settings.db")
        dbPath.parentFile?.mkdirs()

        KeyValueDatabase.getDatabase(Application.application)
    }

    /**
     * Reading dao forces database, so the first getter or setter call in the process pays the cost
     * of opening the database.
     */
    internal val dao: KeyValueEntity.Dao by lazy {
        database.keyValuePairDao()
    }

    fun getString(key: String, defaultValue: String = ""): String {
        return try {
            // The as? String cast skips a cached value of another type under the same key and
            // falls through to the database, whose String then replaces it in the cache. Only
            // database hits are cached, so legacy and SharedPreferences values are looked up again
            // on every call.
            MemoryCache.get(key) as? String ?: dao.get(key)?.string?.also { MemoryCache.put(key, it) }
            ?: LegacyDataCache.getString(key) ?: (if (!LegacyDataCache.isLoaded) {
                // Legacy cache not loaded yet: read the old SharedPreferences file directly
                try {
                    val oldPrefs = Application.application.getSharedPreferences(
                        BrandConfig.legacyPrefName,
                        android.content.Context.MODE_PRIVATE
                    )
                    // A null here means the key is absent from the old file, and the chain ends
                    // with defaultValue. Each successful direct read logs a warning.
                    oldPrefs.getString(key, null)?.also {
                        ALog.getInstance().w(TAG, "Read from SharedPreferences directly (LegacyDataCache not loaded): $key")
                    }
                } catch (e: Exception) {
                    ALog.getInstance().e(TAG, "Failed to read from SharedPreferences: ${e.message}")
                    null
                }
            } else null)
            ?: defaultValue
        } catch (e: Exception) {
            // The outer catch covers the whole chain, including database errors, so a caller
            // always gets a String back.
            ALog.getInstance().e(TAG, "Failed to get string for key $key: ${e.message}")
            defaultValue
        }
    }

    /**
     * Every setter follows the same order: the database write comes first and the cache update
     * second, so a failed write leaves the old cached value and throws StorageException with the
     * cause attached. A null value is handed to remove, which also drops the legacy copy.
     */
    @Throws(StorageException::class)
    fun setString(key: String, value: String?) {
        try {
            if (value == null) {
                remove(key)
            } else {
                dao.put(KeyValueEntity(key).put(value))
                MemoryCache.put(key, value)
            }
        } catch (e: Exception) {
            ALog.getInstance().e(TAG, "Failed to set string for key $key: ${e.message}")
            throw StorageException("Failed to set string", e)
        }
    }

    fun getInt(key: String, defaultValue: Int = 0): Int {
        return try {
            // The stored value is read through long and narrowed with toInt, which keeps only the
            // low 32 bits: 4294967297 (2^32 + 1) comes back as 1. The cache then holds an Int, so
            // a later getLong on the same key misses the cache and rereads the database.
            MemoryCache.get(key) as? Int ?: dao.get(key)?.long?.toInt()?.also { MemoryCache.put(key, it) }
            ?: LegacyDataCache.getInt(key)
            ?: defaultValue
        } catch (e: Exception) {
            ALog.getInstance().e(TAG, "Failed to get int for key $key: ${e.message}")
            defaultValue
        }
    }

    fun setInt(key: String, value: Int?) {
        try {
            if (value == null) {
                remove(key)
            } else {
                dao.put(KeyValueEntity(key).put(value))
                MemoryCache.put(key, value)
            }
        } catch (e: Exception) {
            ALog.getInstance().e(TAG, "Failed to set int for key $key: ${e.message}")
            throw StorageException("Failed to set int", e)
        }
    }

    fun getLong(key: String, defaultValue: Long = 0L): Long {
        return try {
            // The cache holds a Long here, so a later getInt on this key fails its as? Int check
            // and reads the database instead.
            MemoryCache.get(key) as? Long ?: dao.get(key)?.long?.also { MemoryCache.put(key, it) }
            ?: LegacyDataCache.getLong(key)
            ?: defaultValue
        } catch (e: Exception) {
            ALog.getInstance().e(TAG, "Failed to get long for key $key: ${e.message}")
            defaultValue
        }
    }

    @Throws(StorageException::class)
    fun setLong(key: String, value: Long?) {
        try {
            if (value == null) {
                remove(key)
            } else {
                dao.put(KeyValueEntity(key).put(value))
                MemoryCache.put(key, value)
            }
        } catch (e: Exception) {
            ALog.getInstance().e(TAG, "Failed to set long for key $key: ${e.message}")
            throw StorageException("Failed to set long", e)
        }
    }

    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        return try {
            MemoryCache.get(key) as? Boolean ?: dao.get(key)?.boolean?.also { MemoryCache.put(key, it) }
            ?: LegacyDataCache.getBoolean(key)
            ?: defaultValue
        } catch (e: Exception) {
            ALog.getInstance().e(TAG, "Failed to get boolean for key $key: ${e.message}")
            defaultValue
        }
    }

    fun setBoolean(key: String, value: Boolean?) {
        try {
            if (value == null) {
                remove(key)
            } else {
                dao.put(KeyValueEntity(key).put(value))
                MemoryCache.put(key, value)
            }
        } catch (e: Exception) {
            ALog.getInstance().e(TAG, "Failed to set boolean for key $key: ${e.message}")
            throw StorageException("Failed to set boolean", e)
        }
    }

    fun getFloat(key: String, defaultValue: Float = 0f): Float {
        return try {
            // Float values come only from the cache or the database, with no LegacyDataCache step
            // before the default.
            MemoryCache.get(key) as? Float ?: dao.get(key)?.float?.also { MemoryCache.put(key, it) }
            ?: defaultValue
        } catch (e: Exception) {
            ALog.getInstance().e(TAG, "Failed to get float for key $key: ${e.message}")
            defaultValue
        }
    }

    @Throws(StorageException::class)
    fun setFloat(key: String, value: Float?) {
        try {
            if (value == null) {
                remove(key)
            } else {
                dao.put(KeyValueEntity(key).put(value))
                MemoryCache.put(key, value)
            }
        } catch (e: Exception) {
            ALog.getInstance().e(TAG, "Failed to set float for key $key: ${e.message}")
            throw StorageException("Failed to set float", e)
        }
    }

    fun getStringSet(key: String, defaultValue: Set<String> = emptySet()): Set<String> {
        return try {
            // String sets also skip the legacy step. A stored set is cached as it comes back from
            // the entity.
            MemoryCache.get(key) as? Set<String> ?: dao.get(key)?.stringSet?.also { MemoryCache.put(key, it) }
            ?: defaultValue
        } catch (e: Exception) {
            ALog.getInstance().e(TAG, "Failed to get string set for key $key: ${e.message}")
            defaultValue
        }
    }

    @Throws(StorageException::class)
    fun setStringSet(key: String, value: Set<String>?) {
        try {
            if (value == null) {
                remove(key)
            } else {
                dao.put(KeyValueEntity(key).put(value))
                MemoryCache.put(key, value)
            }
        } catch (e: Exception) {
            ALog.getInstance().e(TAG, "Failed to set string set for key $key: ${e.message}")
            throw StorageException("Failed to set string set", e)
        }
    }

    fun remove(key: String) {
        try {
            // The database delete runs first, so a failed delete leaves the cached value in place
            // and throws StorageException. The legacy copy goes too, so a later read does not
            // fall back to it.
            dao.delete(key)
            MemoryCache.remove(key)
            LegacyDataCache.remove(key)
        } catch (e: Exception) {
            ALog.getInstance().e(TAG, "Failed to remove key $key: ${e.message}")
            throw StorageException("Failed to remove key", e)
        }
    }

    @Throws(StorageException::class)
    fun clear() {
        try {
            // The database is reset before the cache is emptied, so a failed reset leaves the
            // cached values in place.
            dao.reset()
            MemoryCache.clear()
        } catch (e: Exception) {
            ALog.getInstance().e(TAG, "Failed to clear: ${e.message}")
            throw StorageException("Failed to clear", e)
        }
    }

    fun contains(key: String): Boolean {
        return try {
            // Only the database is checked, so a key held only by LegacyDataCache reports false. A
            // failed lookup also returns false and cannot be told apart from an absent key.
            dao.get(key) != null
        } catch (e: Exception) {
            ALog.getInstance().e(TAG, "Failed to check contains key $key: ${e.message}")
            false
        }
    }

    fun getAllKeys(): Set<String> {
        return try {
            // Keys come only from database rows, and a failure returns an empty set.
            dao.all().map { it.key }.toSet()
        } catch (e: Exception) {
            ALog.getInstance().e(TAG, "Failed to get all keys: ${e.message}")
            emptySet()
        }
    }

    /**
     * Runs on Dispatchers.IO, and because defaultValue is nullable the result can be null. Unlike
     * getString, it never reads SharedPreferences directly, even when LegacyDataCache is not
     * loaded.
     */
    suspend fun getStringAsync(key: String, defaultValue: String? = ""): String? = withContext(Dispatchers.IO) {
        try {
            MemoryCache.get(key) as? String
                ?: dao.get(key)?.string?.also { MemoryCache.put(key, it) }
                ?: LegacyDataCache.getString(key)
                ?: defaultValue
        } catch (e: Exception) {
            ALog.getInstance().e(TAG, "Failed to get string async for key $key: ${e.message}")
            defaultValue
        }
    }

    /**
     * Uses the same database-then-cache order as setString, but a null value deletes from the
     * database and MemoryCache inline rather than calling remove.
     */
    suspend fun setStringAsync(key: String, value: String?): Unit = withContext(Dispatchers.IO) {
        try {
            if (value == null) {
                dao.delete(key)
                MemoryCache.remove(key)
            } else {
                dao.put(KeyValueEntity(key).put(value))
                MemoryCache.put(key, value)
            }
        } catch (e: Exception) {
            ALog.getInstance().e(TAG, "Failed to set string async for key $key: ${e.message}")
            throw StorageException("Failed to set string async", e)
        }
    }

    suspend fun putAll(values: Map<String, Any?>) = withContext(Dispatchers.IO) {
        try {
            // Every entry is written inside one runInTransaction call, in map iteration order.
            // Written values are not put back into MemoryCache, so the next getter reads them from
            // the database. For example, mapOf("a" to 1, "b" to null) stores an Int for a and
            // deletes b.
            database.runInTransaction {
                values.forEach { (key, value) ->
                    // Drop any cached value so later reads see the stored one
                    MemoryCache.remove(key)
                    when (value) {
                        null -> dao.delete(key)
                        is String -> dao.put(KeyValueEntity(key).put(value))
                        is Int -> dao.put(KeyValueEntity(key).put(value))
                        is Long -> dao.put(KeyValueEntity(key).put(value))
                        is Boolean -> dao.put(KeyValueEntity(key).put(value))
                        is Float -> dao.put(KeyValueEntity(key).put(value))
                        is Set<*> -> @Suppress("UNCHECKED_CAST") dao.put(KeyValueEntity(key).put(value as Set<String>))
                        else -> throw IllegalArgumentException("Unsupported type: ${value::class.java}")
                    }
                }
            }
        } catch (e: Exception) {
            ALog.getInstance().e(TAG, "Failed to put all: ${e.message}")
            throw StorageException("Failed to put all", e)
        }
    }

    suspend fun getAll(keys: List<String>): Map<String, Any?> = withContext(Dispatchers.IO) {
        try {
            // Each requested key maps to its decoded value, or to null when the row is missing.
            // MemoryCache is neither read nor filled here.
            keys.associateWith { key ->
                dao.get(key)?.let { entity ->
                    when (entity.valueType) {
                        KeyValueEntity.TYPE_BOOLEAN -> entity.boolean
                        KeyValueEntity.TYPE_FLOAT -> entity.float
                        KeyValueEntity.TYPE_LONG -> entity.long
                        KeyValueEntity.TYPE_STRING -> entity.string
                        KeyValueEntity.TYPE_STRING_SET -> entity.stringSet
                        else -> null
                    }
                }
            }
        } catch (e: Exception) {
            ALog.getInstance().e(TAG, "Failed to get all: ${e.message}")
            // One failing lookup discards every key's result and returns an empty map.
            emptyMap()
        }
    }
}
