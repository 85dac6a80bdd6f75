package com.jallanix.sail.utils.storage

import android.content.Context
import android.util.Base64
import com.jallanix.sail.Application
import com.jallanix.sail.database.preference.KeyValueEntity
import com.jallanix.sail.logger.ALog
import com.jallanix.sail.utils.encryption.ConfigEncryptionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 加密存储管理器 / Encrypted Storage Manager
 *
 * 基于现有KeyValueEntity，添加字段级加密支持
 * Based on existing KeyValueEntity, adds field-level encryption support
 *
 * 功能特性 / Features:
 * - 透明的加密/解密过程 / Transparent encryption/decryption process
 * - 与现有存储系统集成 / Integration with existing storage system
 *
 * 使用方式 / Usage:
 * ```kotlin
 * // 存储敏感配置项
 * EncryptedStorageManager.putSensitiveString("github_token", "ghp_xxxxxxxxxx")
 *
 * // 获取敏感配置项
 * val token = EncryptedStorageManager.getSensitiveString("github_token")
 * ```
 */
object EncryptedStorageManager {

    private const val TAG = "EncryptedStorageManager"

    /**
     * 初始化加密存储管理器 / Initialize encrypted storage manager
     *
     * @param context Application context
     * @return true if initialization successful
     */
    suspend fun initialize(context: Context): Boolean = withContext(Dispatchers.IO) {
        ConfigEncryptionManager.initialize(context)
    }

    /**
     * 存储加密敏感字符串 / Store encrypted sensitive string
     *
     * @param key Configuration key
     * @param value Sensitive string value (will be automatically encrypted)
     */
    suspend fun putSensitiveString(key: String, value: String) {
        withContext(Dispatchers.IO) {
            try {
                // 加密值 / Encrypt value
                val encryptedBytes = ConfigEncryptionManager.encrypt(Application.application, value)
                val encryptedBase64 = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP)

                // 存储加密后的数据 / Store encrypted data
                val entity = KeyValueEntity(key).put(encryptedBase64)
                entity.isEncrypted = true // 标记为加密字段 / Mark as encrypted field
                entity.encryptionVersion = 1 // 加密版本 / Encryption version

                StorageManager.dao.put(entity)
                // The plaintext is cached, so later reads of this key skip decryption. It is
                // cached only after the row is written, so a failed store leaves the cache as it
                // was.
                MemoryCache.put(key, value) // 缓存原始值 / Cache original value

                ALog.getInstance().d(TAG, "Stored encrypted sensitive string for key: $key")

            } catch (e: Exception) {
                ALog.getInstance().e(TAG, "Failed to encrypt and store sensitive string: ${e.message}")
                // Writes surface failures to the caller, while both getters swallow errors and
                // return their default.
                throw StorageException("Failed to store sensitive data", e)
            }
        }
    }

    /**
     * 获取解密敏感字符串 / Get decrypted sensitive string
     *
     * @param key Configuration key
     * @param defaultValue Default value if not found or decryption fails
     * @return Decrypted string or default value
     */
    suspend fun getSensitiveString(key: String, defaultValue: String = ""): String {
        return withContext(Dispatchers.IO) {
            try {
                ALog.getInstance().e(TAG, "<getSensitiveString> begin to find key=$key")
                // 首先检查内存缓存 / Check memory cache first
                (MemoryCache.get(key) as? String)?.let { cachedValue ->
                    ALog.getInstance().d(TAG, "<getSensitiveString> find value at MemoryCache, key: $key")
                    // A labelled return leaves the whole withContext block, so a cached value
                    // skips storage and decryption.
                    return@withContext cachedValue
                }

                // 从存储中获取 / Get from storage
                val entity = StorageManager.dao.get(key) ?: let {
                    // The legacy cache is consulted only when the database has no row for the key.
                    // A value found there is not copied into MemoryCache.
                    LegacyDataCache.getString(key)?.let { cachedValue ->
                        ALog.getInstance().d(TAG, "<getSensitiveString> find value at LegacyDataCache, key: $key")
                        return@withContext cachedValue
                    }
                    ALog.getInstance().e(TAG, "<getSensitiveString> not found key=$key string and return defaultValue")
                    return@withContext defaultValue
                }

                // Rows not flagged as encrypted are returned as stored, so plain rows stay
                // readable.
                val decryptedValue = if (!entity.isEncrypted) {
                    // 如果不是加密字段，直接返回 / Return directly if not encrypted field
                    entity.string ?: defaultValue
                } else {
                    // 解密数据 / Decrypt data
                    val encryptedData = entity.string ?: return@withContext defaultValue
                    // The NO_WRAP flag must match the one used when encoding in
                    // putSensitiveString.
                    val encryptedBytes = Base64.decode(encryptedData, Base64.NO_WRAP)
                    // A decryption or decode failure is caught below and yields defaultValue, and
                    // nothing is cached for the key.
                    ConfigEncryptionManager.decrypt(Application.application, encryptedBytes)
                }

                // 缓存解密后的值 / Cache decrypted value
                MemoryCache.put(key, decryptedValue)
                ALog.getInstance().d(TAG, "<getSensitiveString> find value at StorageManager.dao, key: $key")

                decryptedValue

            } catch (e: Exception) {
                ALog.getInstance().e(TAG, "<getSensitiveString> Failed to decrypt sensitive string, key=$key and message: ${e.message}")
                defaultValue
            }
        }
    }

    /**
     * 存储加密敏感长整型 / Store encrypted sensitive long
     *
     * @param key Configuration key
     * @param value Sensitive long value (will be automatically encrypted)
     */
    suspend fun putSensitiveLong(key: String, value: Long) {
        // The long is stored as decimal text, for example 1234L becomes "1234", and is read back
        // with toLongOrNull.
        putSensitiveString(key, value.toString())
    }

    /**
     * 获取解密敏感长整型 / Get decrypted sensitive long
     *
     * @param key Configuration key
     * @param defaultValue Default value if not found or decryption fails
     * @return Decrypted long or default value
     */
    suspend fun getSensitiveLong(key: String, defaultValue: Long = 0L): Long {
        return withContext(Dispatchers.IO) {
            try {
                // 首先尝试作为字符串获取 / Try to get as string first
                val stringValue = getSensitiveString(key)
                // The default here is "", so an empty result means missing or unreadable. A
                // non-numeric value such as "abc" also falls through to the legacy lookup, while
                // "42" yields 42L.
                if (stringValue.isNotEmpty()) {
                    stringValue.toLongOrNull()?.let { longValue ->
                        ALog.getInstance().d(TAG, "<getSensitiveLong> find value from getSensitiveString, key: $key")
                        return@withContext longValue
                    }
                }

                // 尝试从旧数据缓存获取 / Try to get from legacy data cache
                LegacyDataCache.getLong(key)?.let { longValue ->
                    ALog.getInstance().d(TAG, "<getSensitiveLong> find value at LegacyDataCache.getLong, key: $key")
                    return@withContext longValue
                }
                ALog.getInstance().d(TAG, "<getSensitiveLong> not found key=$key and return defaultValue")
                defaultValue

            } catch (e: Exception) {
                ALog.getInstance().e(TAG, "<getSensitiveLong> Failed to get sensitive long, key=$key and message: ${e.message}")
                defaultValue
            }
        }
    }

    /**
     * 检查加密是否可用 / Check if encryption is available
     *
     * @return true if encryption is available
     */
    fun isEncryptionAvailable(): Boolean {
        return ConfigEncryptionManager.isEncryptionAvailable
    }

    /**
     * 删除敏感配置项 / Remove sensitive configuration item
     *
     * @param key Configuration key to remove
     */
    suspend fun removeSensitive(key: String) {
        withContext(Dispatchers.IO) {
            // The legacy copy goes too, so a later read does not fall back to it.
            StorageManager.dao.delete(key)
            MemoryCache.remove(key)
            LegacyDataCache.remove(key)
        }
    }
}
