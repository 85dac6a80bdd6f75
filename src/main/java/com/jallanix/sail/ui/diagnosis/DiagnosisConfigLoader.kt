/*
 * Keeps a diagnostics JSON config in memory, filled by an HTTP download and backed by a bundled
 * asset when no download result is available. preloadFromOSS starts a download in the background.
 * loadConfig suspends on the cache or on a shared Deferred for up to the timeout.
 * loadConfigForDiagnosis never waits: it returns the cache or the asset and starts a refresh.
 * cachedConfig, cacheTimestamp, isDownloading and downloadDeferredRef are written under this
 * object's monitor, and every download branch clears isDownloading on both success and failure so
 * a later call can start a new download.
 */
package com.jallanix.sail.ui.diagnosis

import android.content.Context
import com.jallanix.sail.logger.ALog
import com.jallanix.sail.utils.HTTPClient
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 诊断配置加载器。
 *
 * 从OSS下载诊断配置并缓存在内存中，下载失败时使用assets中的配置文件（diagnostics_config.json）。
 */
object DiagnosisConfigLoader {

    private const val TAG = "[VPN]/ConfigLoader"
    private const val OSS_CONFIG_URL = "https://download.example/android-diagnostics-config-v1.json"

    // 内存缓存配置
    @Volatile
    private var cachedConfig: String? = null
    /**
     * Wall-clock millis of the last successful store, null when nothing is cached or after
     * clearCache; it only appears in log and status strings.
     */
    @Volatile
    private var cacheTimestamp: Long? = null
    /**
     * Set while a download from either preloadFromOSS or loadConfig is running; it gates the start
     * of any new download.
     */
    @Volatile
    private var isDownloading: Boolean = false

    // 下载状态管理
    private val downloadDeferredRef = AtomicReference<Deferred<String?>?>(null)
    /**
     * Used twice: as the per-request limit in downloadConfig and as the wait limit in loadConfig,
     * so a waiter and its download both give up after about ten seconds.
     */
    private const val DOWNLOAD_TIMEOUT_MS = 10_000L

    /**
     * 从OSS提前下载诊断配置文件并缓存
     *
     * @param context Android Context
     * @param url OSS配置文件URL
     * @param coroutineScope 用于管理协程的 CoroutineScope
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun preloadFromOSS(context: Context, url: String = OSS_CONFIG_URL, coroutineScope: CoroutineScope) {
        // Check and set happen under one lock so two concurrent callers cannot both start a
        // download. The monitor is reentrant, so callers that already hold it can call in.
        synchronized(this) {
            if (isDownloading) {
                ALog.getInstance().d(TAG, "Download already in progress, skipping")
                return
            }
            isDownloading = true
        }

        // ATOMIC: the body runs even if the scope is cancelled first, so its catch clears the flag.
        coroutineScope.launch(Dispatchers.IO, CoroutineStart.ATOMIC) {
            try {
                val config = downloadConfig(url)
                // Config, timestamp and flag change in one locked block, so a reader holding the
                // lock sees either the old state or the finished one.
                synchronized(this@DiagnosisConfigLoader) {
                    cachedConfig = config
                    cacheTimestamp = System.currentTimeMillis()
                    isDownloading = false
                }
                ALog.getInstance().d(TAG, "Config downloaded and cached successfully")
            } catch (e: Exception) {
                synchronized(this@DiagnosisConfigLoader) {
                    isDownloading = false
                }
                ALog.getInstance().w(TAG, "Failed to download config from OSS: ${e.message}")
            }
        }
    }

    /**
     * 加载诊断配置文件。
     *
     * 统一的加载逻辑，适用于所有调用场景：
     * 1. 优先使用内存缓存
     * 2. Cache miss → 等待下载完成
     * 3. 下载失败/超时 → Fallback到assets
     *
     * @param context Android Context
     * @param url OSS配置文件URL
     * @param coroutineScope 用于管理协程的 CoroutineScope
     * @return 诊断配置文件内容（JSON格式）
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    suspend fun loadConfig(context: Context, url: String = OSS_CONFIG_URL, coroutineScope: CoroutineScope): String {
        // Runs on IO because the asset fallback reads a file with blocking calls.
        return withContext(Dispatchers.IO) {
            // 1. 优先使用缓存
            synchronized(this@DiagnosisConfigLoader) { cachedConfig }?.let { config ->
                ALog.getInstance().d(TAG, "Using cached config (timestamp: $cacheTimestamp)")
                // 触发后台更新（如果没有在下载中）
                synchronized(this@DiagnosisConfigLoader) {
                    // The cached value is returned at once and refreshed in the background; the
                    // refresh replaces it only if the download succeeds.
                    if (!isDownloading) {
                        preloadFromOSS(context, url, coroutineScope)
                    }
                }
                return@withContext config
            }

            // 2. Cache miss，等待下载完成
            ALog.getInstance().d(TAG, "No cache, waiting for download...")

            // Chooses, under the lock, between joining a running download and starting one. A
            // download started by preloadFromOSS stores no Deferred, so it is not joined here and
            // a separate async download starts.
            val downloadDeferred = synchronized(this@DiagnosisConfigLoader) {
                val existingDeferred = downloadDeferredRef.get()
                if (isDownloading && existingDeferred != null) {
                    ALog.getInstance().d(TAG, "Download already in progress, reusing existing download...")
                    existingDeferred
                } else {
                    isDownloading = true
                    // ATOMIC, as in preloadFromOSS: a cancelled scope still runs the catch below,
                    // which clears the flag and the shared Deferred.
                    coroutineScope.async(Dispatchers.IO, CoroutineStart.ATOMIC) {
                        try {
                            val config = downloadConfig(url)
                            synchronized(this@DiagnosisConfigLoader) {
                                cachedConfig = config
                                cacheTimestamp = System.currentTimeMillis()
                                isDownloading = false
                                // Clearing the reference stops a later cache miss from awaiting a
                                // Deferred that has already finished.
                                downloadDeferredRef.set(null)
                            }
                            config
                        } catch (e: Exception) {
                            ALog.getInstance().w(TAG, "Download failed: ${e.message}")
                            synchronized(this@DiagnosisConfigLoader) {
                                isDownloading = false
                                downloadDeferredRef.set(null)
                            }
                            // Returns null instead of throwing, so waiters receive a plain null
                            // and take the asset route.
                            null
                        }
                    }.also { downloadDeferredRef.set(it) }
                }
            }

            // 3. 等待下载完成（带超时）
            val downloadResult: String? = try {
                // On timeout only this wait is cancelled; the shared download keeps running and
                // may still fill the cache for later calls. Awaiting a cancelled Deferred throws
                // the CancellationException caught below.
                withTimeoutOrNull(DOWNLOAD_TIMEOUT_MS) {
                    downloadDeferred.await()
                }
            } catch (e: TimeoutCancellationException) {
                ALog.getInstance().w(TAG, "Download timeout after ${DOWNLOAD_TIMEOUT_MS}ms, using assets as fallback")
                null
            } catch (e: CancellationException) {
                ALog.getInstance().w(TAG, "Download cancelled, using assets as fallback")
                null
            }

            // 4. 根据下载结果返回
            if (downloadResult != null) {
                ALog.getInstance().d(TAG, "Config downloaded successfully, using OSS config")
                downloadResult
            } else {
                ALog.getInstance().d(TAG, "Download failed or timeout, loading from assets as fallback")
                // loadFromAssets throws DiagnosisException if the asset cannot be read, so
                // loadConfig fails only when both the download and the asset fail.
                loadFromAssets(context)
            }
        }
    }

    /**
     * 加载诊断配置（用于诊断流程，不等待下载）
     *
     * 使用缓存策略：
     * 1. 如果有缓存，立即返回缓存配置
     * 2. 如果没有缓存，立即返回assets配置（不等待下载）
     * 3. 无论哪种情况，如果没有在下载，都触发后台异步下载
     *
     * @param context Android Context
     * @param url OSS配置文件URL
     * @param coroutineScope 用于管理协程的 CoroutineScope
     * @return 诊断配置文件内容（JSON格式），可能是缓存、OSS或assets配置
     */
    fun loadConfigForDiagnosis(context: Context, url: String = OSS_CONFIG_URL, coroutineScope: CoroutineScope): String {
        // 1. 优先使用缓存
        synchronized(this) { cachedConfig }?.let { config ->
            ALog.getInstance().d(TAG, "Using cached config for diagnosis (timestamp: $cacheTimestamp)")
            // 触发后台更新（如果没有在下载中）
            synchronized(this) {
                // Same background refresh as in loadConfig; the config returned now is the cached
                // one.
                if (!isDownloading) {
                    preloadFromOSS(context, url, coroutineScope)
                }
            }
            return config
        }

        // 2. Cache miss，立即返回assets配置（不等待下载）
        ALog.getInstance().d(TAG, "No cache for diagnosis, triggering download and using assets as fallback")

        // 3. 触发后台下载（如果没有在下载中）
        synchronized(this) {
            // The download started here only helps later calls, which can then hit the cache; this
            // call returns the asset regardless.
            if (!isDownloading) {
                preloadFromOSS(context, url, coroutineScope)
            }
        }

        // 4. 立即返回assets配置
        return loadFromAssets(context)
    }

    /**
     * 从assets加载诊断配置
     */
    private fun loadFromAssets(context: Context): String {
        return try {
            // Reads the whole asset into one string, decoded as UTF-8 by Kotlin's default
            // bufferedReader, and closes the stream.
            context.assets.open(CONFIG_FILE_NAME)
                .bufferedReader()
                .use { it.readText() }
        } catch (e: IOException) {
            ALog.getInstance().e(TAG, "Failed to load config from assets: ${e.message}")
            throw DiagnosisException("Failed to load config file", e)
        }
    }

    /**
     * 从网络下载诊断配置
     */
    private suspend fun downloadConfig(url: String): String {
        return withContext(Dispatchers.IO) {
            // On expiry withTimeout throws TimeoutCancellationException, which both callers'
            // catch(Exception) treat as a failed download.
            withTimeout(DOWNLOAD_TIMEOUT_MS) {
                // A new client is created for each download and closed by use when the block ends.
                HTTPClient().use { httpClient ->
                    try {
                        val config = httpClient.getString(url)

                        // 验证配置是否为有效的JSON格式
                        if (!config.trim().startsWith("{") && !config.trim().startsWith("[")) {
                            throw DiagnosisException("Invalid config format: not a valid JSON")
                        }

                        ALog.getInstance().d(TAG, "Config downloaded successfully, size: ${config.length}")
                        config
                    } catch (e: IOException) {
                        ALog.getInstance().e(TAG, "Network error while downloading config: ${e.message}")
                        throw DiagnosisException("Failed to download config from OSS", e)
                    }
                }
            }
        }
    }

    /**
     * 清除缓存的配置
     */
    fun clearCache() {
        // Leaves isDownloading and any running download untouched, so a download in flight can
        // refill the cache right after this call.
        synchronized(this) {
            cachedConfig = null
            cacheTimestamp = null
            ALog.getInstance().d(TAG, "Cache cleared")
        }
    }

    /**
     * 检查是否已有缓存
     */
    fun hasCache(): Boolean {
        return synchronized(this) {
            cachedConfig != null
        }
    }

    /**
     * 获取缓存状态信息
     */
    fun getCacheStatus(): String {
        // The size is the string's character count, not its byte count.
        return synchronized(this) {
            cachedConfig?.let { config ->
                "Cached (timestamp: $cacheTimestamp, size: ${config.length})"
            } ?: "Not cached"
        }
    }

    /**
     * Asset read by loadFromAssets. If it is missing from the app's assets, every fallback path
     * throws DiagnosisException.
     */
    private const val CONFIG_FILE_NAME = "diagnostics_config.json"
}
