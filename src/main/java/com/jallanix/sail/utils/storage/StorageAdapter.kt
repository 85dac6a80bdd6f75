/*
 * Deprecated key-value facade that maps legacy key strings through StorageKey.KEY_MAPPING and
 * forwards each read, write and removal to StorageManager. String and Long values whose mapped key
 * is in StorageKey.ALL_SENSITIVE_KEYS go instead to EncryptedStorageManager, blocking the caller
 * until the suspend call finishes. Int and Boolean values always use StorageManager. A list of
 * AccessStrategy is persisted as a count entry plus one indexed entry per strategy, with fields
 * joined by ";;;;". Loading falls back to four built-in strategies when the stored count is zero
 * or less.
 */
package com.jallanix.sail.utils.storage

import com.jallanix.sail.logger.ALog
import com.jallanix.sail.strategymgr.AccessStrategy
import kotlinx.coroutines.runBlocking

@Deprecated(
    message = "Use StorageManager instead",
    replaceWith = ReplaceWith("StorageManager", "com.jallanix.sail.utils.storage.StorageManager")
)
object StorageAdapter {

    private const val TAG = "StorageAdapter"

    // Old keys - 保持向后兼容
    @Deprecated("Use StorageKey.Legacy instead", ReplaceWith("StorageKey.Legacy.KEY_STRATEGY_COUNT"))
    const val KEY_STRATEGY_COUNT = "KEY_STRATEGY_COUNT"

    /**
     * This is a prefix rather than a whole key: the list index is appended, so entry 2 is stored
     * under "KEY_STRATEGY_SEQ_2".
     */
    @Deprecated("Use StorageKey.Legacy instead", ReplaceWith("StorageKey.Legacy.KEY_STRATEGY_SEQ"))
    const val KEY_STRATEGY_SEQ = "KEY_STRATEGY_SEQ_"

    @Deprecated("Use StorageKey.Legacy instead", ReplaceWith("StorageKey.Legacy.KEY_TOKEN"))
    const val KEY_TOKEN = "KEY_TOKEN"

    @Deprecated("Use StorageKey.Legacy instead", ReplaceWith("StorageKey.Legacy.KEY_CONNECT_MODE"))
    const val KEY_CONNECT_MODE = "KEY_CONNECT_MODE"

    @Deprecated("Use StorageKey.Legacy instead", ReplaceWith("StorageKey.Legacy.KEY_ACCOUNT"))
    const val KEY_ACCOUNT = "KEY_ACCOUNT"

    /**
     * The stored text is "KEY_EXPIRE", not the constant's name, and mapKey looks up that text, so
     * changing the string points reads at a different entry.
     */
    @Deprecated("Use StorageKey.Legacy instead", ReplaceWith("StorageKey.Legacy.KEY_TOKEN_EXPIRE"))
    const val KEY_TOKEN_EXPIRE = "KEY_EXPIRE"

    @Deprecated("Use StorageKey.Legacy instead", ReplaceWith("StorageKey.Legacy.KEY_TOKEN_DURATION"))
    const val KEY_TOKEN_DURATION = "KEY_DURATION"

    @Deprecated("Use StorageKey.Legacy instead", ReplaceWith("StorageKey.Legacy.KEY_REGION_ID"))
    const val KEY_REGION_ID = "KEY_REGION_ID"

    @Deprecated("Use StorageKey.Legacy instead", ReplaceWith("StorageKey.Legacy.KEY_LATITUDE"))
    const val KEY_LATITUDE = "KEY_LATITUDE"

    @Deprecated("Use StorageKey.Legacy instead", ReplaceWith("StorageKey.Legacy.KEY_LONGITUDE"))
    const val KEY_LONGITUDE = "KEY_LONGITUDE"

    /**
     * 映射旧 key 到新 key
     */
    private fun mapKey(key: String): String {
        // Keys missing from the mapping pass through unchanged, so indexed keys such as
        // "KEY_STRATEGY_SEQ_0" are used as-is unless the mapping lists them.
        return StorageKey.KEY_MAPPING[key] ?: key
    }

    /**
     * 判断是否是敏感数据
     */
    private fun isSensitive(key: String): Boolean {
        // Sensitivity is decided on the mapped key, so an old key counts as sensitive only if its
        // mapping target appears in the sensitive set.
        val newKey = mapKey(key)
        return newKey in StorageKey.ALL_SENSITIVE_KEYS
    }

    @JvmStatic
    fun setValue(key: String, value: String) {
        val newKey = mapKey(key)
        if (isSensitive(key)) {
            // SECURITY: 同步写入加密存储
            runBlocking {
                try {
                    EncryptedStorageManager.putSensitiveString(newKey, value)
                } catch (e: Exception) {
                    ALog.getInstance().e(TAG, "Failed to store sensitive string: ${e.message}")
                    throw e
                }
            }
        } else {
            StorageManager.setString(newKey, value)
        }
    }

    @JvmStatic
    fun setValue(key: String, value: Int) {
        // No sensitivity check is made here: an Int stored under a sensitive key still lands in
        // plain StorageManager.
        StorageManager.setInt(mapKey(key), value)
    }

    @JvmStatic
    fun setValue(key: String, value: Long) {
        val newKey = mapKey(key)
        if (isSensitive(key)) {
            // SECURITY: 同步写入加密存储
            runBlocking {
                try {
                    EncryptedStorageManager.putSensitiveLong(newKey, value)
                } catch (e: Exception) {
                    ALog.getInstance().e(TAG, "Failed to store sensitive long: ${e.message}")
                    throw e
                }
            }
        } else {
            StorageManager.setLong(newKey, value)
        }
    }

    @JvmStatic
    fun setValue(key: String, value: Boolean) {
        StorageManager.setBoolean(mapKey(key), value)
    }

    @JvmStatic
    fun getValue(key: String, defaultVal: String): String {
        val newKey = mapKey(key)
        return if (isSensitive(key)) {
            // SECURITY: 从加密存储读取
            runBlocking {
                try {
                    EncryptedStorageManager.getSensitiveString(newKey, defaultVal)
                } catch (e: Exception) {
                    ALog.getInstance().e(TAG, "Failed to get sensitive string: ${e.message}")
                    defaultVal
                }
            }
        } else {
            StorageManager.getString(newKey, defaultVal)
        }
    }

    @JvmStatic
    fun getValue(key: String, defaultVal: Int): Int {
        // Like the Int setter, this never consults the encrypted store.
        return StorageManager.getInt(mapKey(key), defaultVal)
    }

    @JvmStatic
    fun getValue(key: String, defaultVal: Long): Long {
        val newKey = mapKey(key)
        return if (isSensitive(key)) {
            // SECURITY: 从加密存储读取
            runBlocking {
                try {
                    EncryptedStorageManager.getSensitiveLong(newKey, defaultVal)
                } catch (e: Exception) {
                    ALog.getInstance().e(TAG, "Failed to get sensitive long: ${e.message}")
                    defaultVal
                }
            }
        } else {
            StorageManager.getLong(newKey, defaultVal)
        }
    }

    @JvmStatic
    fun getValue(key: String, defaultVal: Boolean): Boolean {
        return StorageManager.getBoolean(mapKey(key), defaultVal)
    }

    @JvmStatic
    fun clearValue(key: String) {
        // Removal goes only to StorageManager, whatever the key's sensitivity.
        StorageManager.remove(mapKey(key))
    }

    @JvmStatic
    @Throws(StorageException::class)
    fun clearAllValue(): Boolean {
        // Only StorageManager.clear is called. The method returns true whenever that call returns
        // normally; a failure surfaces as a thrown exception, not as false.
        StorageManager.clear()
        return true
    }

    @JvmStatic
    fun strategyListLoad(): List<AccessStrategy> {
        val strategies = mutableListOf<AccessStrategy>()
        val strategyCount = getValue(KEY_STRATEGY_COUNT, 0)
        // Storing an empty list writes a count of 0, so a later load returns the four defaults
        // rather than an empty list.
        if (strategyCount <= 0) {
            return getDefaultStrategyList()
        }
        for (i in 0 until strategyCount) {
            val strategyStr = getValue(KEY_STRATEGY_SEQ + i, "")
            // Missing entries read back as "" and are skipped, so the result can hold fewer
            // strategies than the count.
            if (strategyStr.isEmpty()) continue
            // Entries splitting into fewer than six parts are dropped. Parts beyond the sixth are
            // ignored. The field order must match what strategyListStore writes.
            val strategy = strategyStr.split(";;;;")
            if (strategy.size >= 6) {
                strategies.add(
                    AccessStrategy(
                        strategyId = strategy[0],
                        subscribedUrl = strategy[1],
                        regionId = strategy[2],
                        officeId = strategy[3],
                        descriptionZhcn = strategy[4],
                        descriptionZhus = strategy[5]
                    )
                )
            }
        }
        return strategies
    }

    @JvmStatic
    fun strategyListStore(strategyList: List<AccessStrategy>) {
        val strategyCount = strategyList.size
        // The count is written first, and entries past the new size are not deleted. For example,
        // storing 5 strategies and then 3 leaves indexes 3 and 4 behind, but load ignores them
        // because it stops at the count.
        setValue(KEY_STRATEGY_COUNT, strategyCount)
        if (strategyCount <= 0) return
        for (i in 0 until strategyList.size) {
            val strategy = strategyList[i]
            // The append order (id, url, region, office, zhcn, zhus) is the same order in which
            // strategyListLoad reads indexes 0 to 5.
            var strategyStr = StringBuilder()
            strategyStr.append(strategy.strategyId).append(";;;;")
                .append(strategy.subscribedUrl).append(";;;;")
                .append(strategy.regionId).append(";;;;")
                .append(strategy.officeId).append(";;;;")
                .append(strategy.descriptionZhcn).append(";;;;")
                .append(strategy.descriptionZhus)
            // Each entry is written through the String setValue, so it is stored encrypted only if
            // its mapped key is in the sensitive set.
            setValue(KEY_STRATEGY_SEQ + i, strategyStr.toString())
        }
    }

    /**
     * The defaults cover two regions, each crossed with the InOffice and OutOffice states, giving
     * four strategies.
     */
    private fun getDefaultStrategyList(): List<AccessStrategy> {
        return listOf(
            AccessStrategy(
                strategyId = "abroadOutOffice",
                subscribedUrl = "https://connect-api-prod.example/user/strategies/abroadOutOffice",
                regionId = "abroad",
                officeId = "OutOffice",
                descriptionZhcn = "其它区域",
                descriptionZhus = "Abroad"
            ),
            AccessStrategy(
                strategyId = "abroadInOffice",
                subscribedUrl = "https://connect-api-prod.example/user/strategies/abroadInOffice",
                regionId = "abroad",
                officeId = "InOffice",
                descriptionZhcn = "其它区域",
                descriptionZhus = "Abroad"
            ),
            AccessStrategy(
                strategyId = "mainLandOutOffice",
                subscribedUrl = "https://connect-api-prod.example/user/strategies/mainLandOutOffice",
                regionId = "mainLand",
                officeId = "OutOffice",
                descriptionZhcn = "中国大陆",
                descriptionZhus = "MainLand"
            ),
            AccessStrategy(
                strategyId = "mainLandInOffice",
                subscribedUrl = "https://connect-api-prod.example/user/strategies/mainLandInOffice",
                regionId = "mainLand",
                officeId = "InOffice",
                descriptionZhcn = "中国大陆",
                descriptionZhus = "MainLand"
            )
        )
    }

}
