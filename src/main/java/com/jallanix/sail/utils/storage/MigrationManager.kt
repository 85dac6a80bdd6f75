/*
 * Copies the entries of the legacy SharedPreferences file named by BrandConfig.legacyPrefName into
 * StorageManager, and records completion with a flag kept in StorageManager. needsMigration
 * decides whether a run is due. migrate encrypts sensitive String and Long values first, then
 * writes every entry inside one database transaction that also sets the flag. verifyMigration
 * reads each legacy entry back from the new store and compares it with the original. All three
 * methods rename keys through StorageKey.KEY_MAPPING and fall back to the original name.
 */
package com.jallanix.sail.utils.storage

import android.content.Context
import android.util.Base64

import com.jallanix.sail.brand.BrandConfig
import com.jallanix.sail.database.preference.KeyValueEntity
import com.jallanix.sail.logger.ALog
import com.jallanix.sail.utils.encryption.ConfigEncryptionManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Data migration manager
 * Handles migration from SharedPreferences to StorageManager
 *
 * @see LegacyDataCache
 */
@Suppress("unused")
object MigrationManager {
    private const val TAG = "MigrationManager"
    /**
     * Set to true inside the same transaction as the migrated data, so the flag commits or rolls
     * back together with it.
     */
    private const val MIGRATION_FLAG_KEY = "migration_completed_v1"

    /**
     * Check if migration is needed
     */
    fun needsMigration(context: Context): Boolean {
        // Once the flag is true this returns false, even if the legacy file still holds entries,
        // because nothing here clears that file.
        val isCompleted = StorageManager.getBoolean(MIGRATION_FLAG_KEY, false)
        if (isCompleted) return false

        val prefs = context.getSharedPreferences(BrandConfig.legacyPrefName, Context.MODE_PRIVATE)
        // An empty legacy file also means no migration is needed.
        return prefs.all.isNotEmpty()
    }

    /**
     * Execute migration
     *
     * @return MigrationResult containing migration status
     */
    @Suppress("unchecked_cast")
    suspend fun migrate(context: Context): MigrationResult = withContext(Dispatchers.IO) {
        // Initialize legacy data cache
        if (!LegacyDataCache.isLoaded) {
            // The cache is used only for the size check below; the values actually written come
            // from a fresh read of SharedPreferences in the try block.
            LegacyDataCache.loadFromSharedPreferences(context)
        }

        // This early return reports success but does not write the completion flag.
        if (LegacyDataCache.size() == 0) {
            return@withContext MigrationResult(
                success = true,
                migratedKeys = emptyList(),
                failedKeys = emptyList(),
                message = "No data to migrate"
            )
        }

        // Declared before the try so the catch branch can still report progress.
        val migratedKeys = mutableListOf<String>()
        // A set: a key whose encryption failed is met again in the write loop and counts once.
        val failedKeys = linkedSetOf<String>()

        try {
            val legacyData = context.getSharedPreferences(BrandConfig.legacyPrefName, Context.MODE_PRIVATE).all

            // Pre-encrypt all sensitive data
            val encryptedValues = mutableMapOf<String, String>()
            // Encryption runs as a separate first pass, so the transaction below only writes.
            // Results are keyed by the mapped key.
            legacyData.forEach { (originalKey, value) ->
                val key = StorageKey.KEY_MAPPING[originalKey] ?: originalKey

                // Only String and Long values are candidates for encryption; other types are
                // stored in plain form even when their key is listed as sensitive.
                when (value) {
                    is String -> {
                        if (key in StorageKey.ALL_SENSITIVE_KEYS) {
                            try {
                                val encrypted = ConfigEncryptionManager.encrypt(context, value)
                                // NO_WRAP keeps the ciphertext on a single Base64 line so it can
                                // be stored as one string value.
                                encryptedValues[key] = Base64.encodeToString(encrypted, Base64.NO_WRAP)
                            } catch (e: Exception) {
                                ALog.getInstance().e(TAG, "Failed to encrypt sensitive data for key $originalKey: ${e.message}")
                                // The loop continues after a failure. The write loop meets this
                                // key again and adds it a second time, which the set ignores.
                                failedKeys.add(originalKey)
                            }
                        }
                    }

                    is Long -> {
                        if (key in StorageKey.ALL_SENSITIVE_KEYS) {
                            try {
                                val encrypted = ConfigEncryptionManager.encrypt(context, value.toString())
                                encryptedValues[key] = Base64.encodeToString(encrypted, Base64.NO_WRAP)
                            } catch (e: Exception) {
                                ALog.getInstance().e(TAG, "Failed to encrypt sensitive data for key $originalKey: ${e.message}")
                                failedKeys.add(originalKey)
                            }
                        }
                    }

                    else -> { /* not encrypted */ }
                }
            }

            // Execute migration within transaction
            StorageManager.database.runInTransaction {
                // Migrate data
                legacyData.forEach { (originalKey, value) ->
                    try {
                        // For example, if KEY_MAPPING maps "a" to "b", the value is stored under
                        // "b"; a key with no mapping keeps its name.
                        val key = StorageKey.KEY_MAPPING[originalKey] ?: originalKey

                        when (value) {
                            is String -> {
                                if (key in StorageKey.ALL_SENSITIVE_KEYS) {
                                    // Sensitive values are stored as pre-encrypted entities
                                    val encrypted = encryptedValues[key]
                                    // A null means encryption failed in the first pass, so the
                                    // entry is skipped rather than written in plain text.
                                    if (encrypted == null) {
                                        failedKeys.add(originalKey)
                                        return@forEach
                                    }
                                    // Bypasses the typed setters so the entity can carry the
                                    // encrypted flag and version 1 along with the Base64 value.
                                    val entity = KeyValueEntity(key).put(encrypted)
                                    entity.isEncrypted = true
                                    entity.encryptionVersion = 1
                                    StorageManager.dao.put(entity)
                                } else {
                                    StorageManager.setString(key, value)
                                }
                            }

                            is Int -> {
                                StorageManager.setInt(key, value)
                            }

                            is Long -> {
                                if (key in StorageKey.ALL_SENSITIVE_KEYS) {
                                    val encrypted = encryptedValues[key]
                                    if (encrypted == null) {
                                        failedKeys.add(originalKey)
                                        return@forEach
                                    }
                                    val entity = KeyValueEntity(key).put(encrypted)
                                    entity.isEncrypted = true
                                    entity.encryptionVersion = 1
                                    StorageManager.dao.put(entity)
                                } else {
                                    StorageManager.setLong(key, value)
                                }
                            }

                            is Boolean -> {
                                StorageManager.setBoolean(key, value)
                            }

                            is Float -> {
                                StorageManager.setFloat(key, value)
                            }

                            is Set<*> -> {
                                // SharedPreferences stores only string sets, so the cast holds for
                                // sets that come from it.
                                @Suppress("UNCHECKED_CAST")
                                StorageManager.setStringSet(key, value as Set<String>)
                            }

                            else -> {
                                // Any other type, such as a null value, is logged and counted as
                                // failed, not written.
                                ALog.getInstance().w(TAG, "Unsupported type for key $originalKey: ${value?.javaClass}")
                                failedKeys.add(originalKey)
                                return@forEach
                            }
                        }

                        // Reached only after a write succeeds; every return@forEach above skips
                        // it.
                        migratedKeys.add(originalKey)
                    } catch (e: Exception) {
                        ALog.getInstance().e(TAG, "Failed to migrate key $originalKey: ${e.message}")
                        // Per-key exceptions are caught so one bad entry does not abort the
                        // transaction, and the remaining keys are still written.
                        failedKeys.add(originalKey)
                    }
                }

                // Mark migration as completed
                StorageManager.setBoolean(MIGRATION_FLAG_KEY, true)
            }

            // Success means no key failed. For example, ten entries with one encryption failure
            // give "Migrated 9 keys, 1 failed" and success false, while the flag is still set.
            MigrationResult(
                success = failedKeys.isEmpty(),
                migratedKeys = migratedKeys,
                failedKeys = failedKeys.toList(),
                message = "Migrated ${migratedKeys.size} keys, ${failedKeys.size} failed"
            )
        } catch (e: Exception) {
            // Reached when reading the preferences or the transaction itself throws.
            ALog.getInstance().e(TAG, "Migration failed: ${e.message}")
            MigrationResult(
                success = false,
                migratedKeys = migratedKeys,
                failedKeys = failedKeys.toList(),
                message = "Migration failed: ${e.message}"
            )
        }
    }

    /**
     * Verify migration integrity
     *
     * @return true if all data migrated successfully
     */
    suspend fun verifyMigration(context: Context): Boolean = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences(BrandConfig.legacyPrefName, Context.MODE_PRIVATE)
        val legacyData = prefs.all

        // An empty legacy file counts as verified.
        if (legacyData.isEmpty()) return@withContext true

        var allVerified = true

        for ((originalKey, originalValue) in legacyData) {
            val key = StorageKey.KEY_MAPPING[originalKey] ?: originalKey

            // Each default is chosen so that a missing key usually compares unequal. For Boolean,
            // the default !originalValue always fails a missing key. A missing Int passes only if
            // the original was Int.MIN_VALUE.
            val migratedValue: Any? = when (originalValue) {
                is String -> {
                    if (key in StorageKey.ALL_SENSITIVE_KEYS) {
                        // Sensitive keys are read back through EncryptedStorageManager because
                        // they were stored as encrypted entities, not through setString.
                        EncryptedStorageManager.getSensitiveString(key, "")
                    } else {
                        StorageManager.getString(key, "")
                    }
                }

                is Int -> StorageManager.getInt(key, Int.MIN_VALUE)
                is Long -> {
                    if (key in StorageKey.ALL_SENSITIVE_KEYS) {
                        EncryptedStorageManager.getSensitiveLong(key, Long.MIN_VALUE)
                    } else {
                        StorageManager.getLong(key, Long.MIN_VALUE)
                    }
                }

                is Boolean -> StorageManager.getBoolean(key, !originalValue)
                is Float -> StorageManager.getFloat(key, Float.MIN_VALUE)
                is Set<*> -> StorageManager.getStringSet(key, emptySet())

                else -> null
            }

            // Uses equals, so sets compare by content. A missing String key passes when the
            // original was an empty string, and an entry of an unsupported type fails because null
            // never equals a non-null value.
            if (migratedValue != originalValue) {
                ALog.getInstance().e(TAG, "Migration verification failed for key $originalKey")
                allVerified = false
            }
        }

        // The loop does not stop at the first mismatch, so every mismatched key is logged before
        // false is returned.
        allVerified
    }

    /**
     * Migration result
     */
    data class MigrationResult(
        val success: Boolean,
        val migratedKeys: List<String>,
        val failedKeys: List<String>,
        val message: String
    )
}
