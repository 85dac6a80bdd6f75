/*
 * Keeps the in-memory list of access strategies and ties each strategy to a local Profile whose
 * name equals the strategy's strategyId. For each strategy it downloads the config from the
 * strategy's subscribed URL, checks it with Libbox and writes it to disk. A background update
 * first passes the admission check in tryStartUpdate, then fetches the list from the server,
 * stores it and syncs the profiles. It reports through a callback and clears its in-progress state
 * only if it is still the active request. The update bookkeeping fields are read and written under
 * updateMutex, and the service is reloaded only when the selected profile's config content changed
 * while the service is running.
 */
package com.jallanix.sail.strategymgr

import android.content.Context
import com.jallanix.sail.Application
import com.jallanix.sail.apmanager.AccessStrategyStatus
import com.jallanix.sail.constant.Status
import com.jallanix.sail.database.Profile
import com.jallanix.sail.database.ProfileManager
import com.jallanix.sail.database.Settings
import com.jallanix.sail.database.TypedProfile
import com.jallanix.sail.logger.ALog
import com.jallanix.sail.ui.MainActivity
import com.jallanix.sail.utils.HTTPClient
import com.jallanix.sail.utils.KnlLogTrimmer
import com.jallanix.sail.utils.ServerReqMgr
import com.jallanix.sail.utils.encryption.ConfigFileManager
import com.jallanix.sail.utils.storage.StorageAdapter
import io.nekohasekai.libbox.Libbox
import java.io.File
import java.util.Date
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 访问策略
 * 使用单例模式实现
 *
 * 主要功能：
 * - 维护访问策略列表
 * - 更新访问策略([updateStrategies]函数)
 * - 更新访问策略,包括profile的获取,更新,及与策略的关系保持
 */
object AccessStrategyMgr {

    /**
     * 默认地域ID
     *
     */
    const val DEFAULT_REGION_ID = "mainLand"

    /**
     * 默认办公地ID
     */
    const val DEFAULT_OFFICE_ID = "OutOffice"

    private const val TAG = "[VPN]/StrategyMgr"
    /**
     * Resolved on first use, so the Application instance must exist before syncProfileConfigs
     * creates any profile.
     */
    private val appContext by lazy { Application.application }

    /**
     * Example: a request 45000 ms after the previous start is rejected, because 45000 < 60000,
     * unless it is forced.
     */
    private const val MIN_UPDATE_INTERVAL = 60 * 1000L // 最小更新间隔1分钟
    const val TIMEOUT_MILLIS = 30000L // 超时时间30秒

    /**
     * Holds the start time of the last admitted update, not its finish; 0 lets the first request
     * through at once.
     */
    internal var lastUpdateTime: Long = 0
    private var isUpdating: Boolean = false
    /**
     * isUpdating, requestSeq, activeRequestId and activeRequestStartMs are read and written under
     * this lock; requestSeq only grows, so each admitted request gets a new id.
     */
    internal val updateMutex = Mutex()
    private var requestSeq: Long = 0L
    internal var activeRequestId: Long? = null
    private var activeRequestStartMs: Long = 0L

    /**
     * The SupervisorJob keeps one failing launched job from cancelling the scope, so later
     * initialize and update jobs can still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * 访问策略列表(profileId为0表示对应Profile还未配置)
     *
     */
    private val _strategyListFlow = MutableStateFlow<List<AccessStrategy>>(emptyList())
    /**
     * Elements are the same objects that later get profileId assigned, so those assignments change
     * the listed items without a new emission.
     */
    val strategyListFlow: StateFlow<List<AccessStrategy>> = _strategyListFlow.asStateFlow()
    val strategyList: List<AccessStrategy>
        get() = strategyListFlow.value

    /**
     * 获取软件中AccessStrategy对象，英文名字
     */
    fun getDisplayNameEn(regionId: String): String {
        // Matches on regionId only, so the first strategy of that region is used whatever its
        // office; returns an empty string when none matches.
        val value = strategyListFlow.value.find { it.regionId == regionId }
        return value?.descriptionZhus ?: ""
    }

    /**
     * 获取软件中AccessStrategy对象的字符串描述
     */
    fun getDisplayNameZh(regionId: String): String {
        val value = strategyListFlow.value.find { it.regionId == regionId }
        return value?.descriptionZhcn ?: ""
    }

    /**
     * 查找AccessStrategy对象
     *
     * @param regionId 地域ID
     * @param officeId 办公地ID
     * @return 找到的策略对象，如果未找到则返回null
     */
    fun getStrategyById(regionId: String, officeId: String): AccessStrategy? {
        // Returns the first strategy matching both ids; null when the list is empty or nothing
        // matches.
        return strategyListFlow.value.firstOrNull {
            it.regionId == regionId && it.officeId == officeId
        }
    }

    /**
     * 启动时刷新列表(策略列表初始化)
     *
     */
    fun initialize(ctx: Context, callback: (Int, Int, List<AccessStrategy>) -> Unit) {
        // Runs on the IO dispatcher, so the callback is invoked off the main thread; the second
        // argument is always 0. Before any update has filled the list, the stored list is used.
        scope.launch {
            val strategyList = strategyListFlow.value.ifEmpty { StorageAdapter.strategyListLoad() }
            val errCode = strategyListInit(ctx, strategyList)
            callback.invoke(errCode, 0, strategyList)
        }
    }

    /**
     * 策略列表初始化
     */
    internal suspend fun strategyListInit(
        ctx: Context,
        strategyList: List<AccessStrategy>
    ): Int {
        // Published before the loop so that getStrategyById below sees this list when it picks the
        // default profile.
        _strategyListFlow.value = strategyList.toList()
        val startTime = System.currentTimeMillis()

        // 按策略列表数量更新策略
        var profile: Profile? = null

        // A snapshot taken once; profiles created in the loop are not added to it.
        val profiles = ProfileManager.list().toMutableList() // Strategy->Profile->Strategy

        // When several profiles share a strategy's name, findLast picks the last one in the listed
        // order.
        for (strategy in strategyList) {
            // 查找是否存在配置
            profile = profiles.findLast { it.name == strategy.strategyId }
            if (profile == null) {  // 不进行更新直接新建
                // A failed create leaves profileId unchanged, and the loop moves on to the next
                // strategy.
                val createdProfileId = strategyProfileAppend(ctx, strategy)
                if (createdProfileId == null) {
                    // 创建失败,不设置关联关系
                    ALog.getInstance().e(
                        TAG,
                        "<strategyListInit> strategyProfileAppend failed, skip setProfileId for strategyId=${strategy.strategyId}"
                    )
                } else {
                    // 关联关系
                    strategy.profileId = createdProfileId
                }
            } else {
                // Takes the strategy's current URL before the download, so a changed subscription
                // URL is fetched and saved with the profile.
                profile.typed.remoteURL = strategy.subscribedUrl
                // TODO 返回值未处理
                strategyProfileUpdate(ctx, profile)
                // 更新关联关系
                strategy.profileId = profile.id
            }
        }

        // 设定默认 selectProfileId
        val defaultStrategy = getStrategyById(DEFAULT_REGION_ID, DEFAULT_OFFICE_ID)
        // The selected profile only changes when a profile named after the default strategy is
        // found; otherwise Settings is left alone.
        val defaultStrategyId = defaultStrategy?.strategyId ?: ""
        val defaultProfile = Settings.queryProfileWithName(defaultStrategyId)
        if (defaultProfile != null) Settings.selectProfileId = defaultProfile.id

        val costTime = System.currentTimeMillis() - startTime
        ALog.getInstance().d(TAG, "<strategyListInit> done, costTime=$costTime")
        // Always 0, even when some profiles could not be created or updated; failures only appear
        // in the log.
        return 0
    }

    /**
     * 手动[更新]策略
     *
     */
    fun updateStrategies(
        callback: StrategyUpdateCallback? = null,
        forceUpdate: Boolean = false
    ) {
        // Rejections come back at once on the caller's thread through onError with code -10004;
        // only an admitted request continues.
        val startResult = tryStartUpdate(forceUpdate)

        if (startResult is StartUpdateResult.Rejected) {
            ALog.getInstance().d(
                TAG,
                "<updateStrategies> Update request blocked, code=${startResult.code}, message=${startResult.message}"
            )
            callback?.onError(startResult.code, startResult.message)
            return
        }

        // The cast holds because tryStartUpdate returns only Rejected or Started.
        val requestId = (startResult as StartUpdateResult.Started).requestId
        ALog.getInstance().d(
            TAG,
            "<updateStrategies> update_start requestId=$requestId, forceUpdate=$forceUpdate"
        )
        // The callback runs later from an IO thread, not from the caller's thread.
        scope.launch { runStrategyUpdate(requestId, callback) }
    }

    private fun tryStartUpdate(forceUpdate: Boolean): StartUpdateResult {
        // tryLock does not wait: if another coroutine holds the lock at that moment, the request
        // is rejected instead of queued.
        if (!updateMutex.tryLock())
            return StartUpdateResult.Rejected(-10004, "Update lock busy")
        try {
            if (isUpdating) return StartUpdateResult.Rejected(-10004, "Update request in progress")
            val currentTime = System.currentTimeMillis()
            val timeSinceLastUpdate = currentTime - lastUpdateTime
            // Example: lastUpdateTime is 0 at first, so the difference is huge and passes; a
            // second call 10000 ms after an admitted start gets "too soon (10000ms)".
            if (!forceUpdate && timeSinceLastUpdate < MIN_UPDATE_INTERVAL) {
                return StartUpdateResult.Rejected(
                    -10004,
                    "Update requested too soon (${timeSinceLastUpdate}ms)"
                )
            }
            isUpdating = true
            // Stamped on admission, so the one-minute spacing counts from the previous start even
            // if that update failed.
            lastUpdateTime = currentTime
            requestSeq += 1
            activeRequestId = requestSeq
            activeRequestStartMs = currentTime
            return StartUpdateResult.Started(requestSeq)
        } finally {
            updateMutex.unlock()
        }
    }

    /**
     * Turns a finished result into one callback call: onSuccess with the list when errCode is 0,
     * otherwise onError.
     */
    internal fun handleUpdateResult(
        result: StrategyResult,
        callback: StrategyUpdateCallback?
    ) {
        if (result.errCode == 0) {
            ALog.getInstance().d(
                TAG,
                "<updateStrategies> Strategy list updated successfully, count: ${result.strategyList.size}"
            )
            callback?.onSuccess(result.strategyList)
            return
        }
        val errDsc =
            "Failed to update strategy list: errCode=${result.errCode}, httpCode=${result.httpCode}"
        ALog.getInstance().w(TAG, "<updateStrategies> $errDsc")
        // For HTTP 401 the code passed to onError is the HTTP status with an empty message, not
        // errCode.
        if (result.httpCode == 401) {
            callback?.onError(result.httpCode, "");return
        }
        callback?.onError(result.errCode, errDsc)
    }

    /**
     * Clears the in-progress state only if requestId is still active, so a finishing request
     * cannot clear another request's state.
     */
    internal suspend fun finishUpdateIfOwner(requestId: Long) {
        updateMutex.withLock {
            if (activeRequestId != requestId) return
            isUpdating = false
            activeRequestId = null
            val durationMs = System.currentTimeMillis() - activeRequestStartMs
            ALog.getInstance().d(
                TAG,
                "<updateStrategies> update_finish requestId=$requestId, durationMs=$durationMs"
            )
        }
    }

    /**
     * Reads activeRequestId under the same lock that tryStartUpdate and finishUpdateIfOwner use.
     */
    internal suspend fun isRequestActive(requestId: Long): Boolean {
        return updateMutex.withLock { activeRequestId == requestId }
    }

    internal suspend fun processSuccessfulUpdate(
        requestId: Long,
        strategyList: List<AccessStrategy>
    ): StrategyResult? {
        // Returning null makes runUpdate skip the callback, so a stale request reports nothing.
        if (!isRequestActive(requestId)) {
            ALog.getInstance()
                .w(TAG, "<updateStrategies> update_drop_stale before processing, requestId=$requestId")
            return null
        }

        val resultStrategyList = mutableListOf<AccessStrategy>()
        // Persisted before the profile sync, so the stored list is written even if later steps
        // fail.
        StorageAdapter.strategyListStore(strategyList)
        resultStrategyList.addAll(strategyList)

        syncProfileConfigs(strategyList)

        // This second check only suppresses the result; by this point the list has been stored and
        // the profiles synced.
        if (!isRequestActive(requestId)) {
            ALog.getInstance()
                .w(TAG, "<updateStrategies> update_drop_stale after processing, requestId=$requestId")
            return null
        }
        return StrategyResult(0, 200, resultStrategyList)
    }

    /**
     * Suspends until RequestStrategyResultCallback resumes the continuation with the server
     * result.
     */
    internal suspend fun requestStrategyResult(): StrategyResult {
        return suspendCancellableCoroutine { continuation ->
            ServerReqMgr.reqStrategyList(RequestStrategyResultCallback(continuation))
        }
    }

    private suspend fun runUpdate(requestId: Long, callback: StrategyUpdateCallback?) {
        try {
            val strategyData = requestStrategyResult()
            // Only a zero errCode goes through storage and profile sync; an error result is passed
            // straight to handleUpdateResult.
            val result = if (strategyData.errCode == 0) {
                processSuccessfulUpdate(requestId, strategyData.strategyList) ?: return
            } else {
                strategyData
            }
            handleUpdateResult(result, callback)
        } finally {
            // Runs on success, on a stale null return and on an exception, so isUpdating cannot
            // stay set after this request ends.
            finishUpdateIfOwner(requestId)
        }
    }

    /**
     * 同步策略列表对应的Profile配置,当前选中的Profile配置变化且服务运行中时重载服务
     */
    private suspend fun syncProfileConfigs(strategyList: List<AccessStrategy>) {
        ALog.getInstance().d(TAG, "<syncProfileConfigs> Syncing profile configurations")
        // Publishes the new list before profileIds are assigned, so observers may briefly see the
        // new strategies with old profileIds.
        _strategyListFlow.value = strategyList.toList()
        var selectedProfileUpdated = false

        val profiles = ProfileManager.list().toMutableList()

        for (strategy in strategyList) {
            // Each strategy either gets a new profile, when no profile has its name, or has its
            // existing profile refreshed.
            val profile = profiles.findLast { it.name == strategy.strategyId }
            if (profile == null) {
                val createdProfileId = strategyProfileAppend(appContext, strategy)
                if (createdProfileId == null) {
                    ALog.getInstance().e(
                        TAG,
                        "<syncProfileConfigs> strategyProfileAppend failed, skip setProfileId for strategyId=${strategy.strategyId}"
                    )
                } else {
                    strategy.profileId = createdProfileId
                    // A newly created profile counts as a change only if the current strategy
                    // already points at that profile id.
                    val currentId = AccessStrategyStatus.getStrategy()?.profileId
                    if (currentId == createdProfileId) {
                        selectedProfileUpdated = true
                    }
                    ALog.getInstance().d(
                        TAG,
                        "<syncProfileConfigs> strategyProfileAppend,profileId=$createdProfileId,currentId=$currentId"
                    )
                }
                continue
            }
            profile.typed.remoteURL = strategy.subscribedUrl
            val (updateSuccess, configChanged) = strategyProfileUpdate(appContext, profile)
            strategy.profileId = profile.id
            val currentId = AccessStrategyStatus.getStrategy()?.profileId
            // An existing profile triggers a reload only when its downloaded content differs from
            // the saved file, not on every successful update.
            if (currentId != null && currentId == profile.id && configChanged) {
                selectedProfileUpdated = true
            }
            ALog.getInstance().d(
                TAG,
                "<syncProfileConfigs> strategyProfileUpdate,profileId=${profile.id}"
                        + ",currentId=$currentId,update success=$updateSuccess,config Change=$configChanged"
            )
        }

        try {
            // An uninitialized lateinit MainActivity instance throws here, which is treated the
            // same as a service that is not running.
            if (MainActivity.mInstance.serviceStatus.value != Status.Started) return
        } catch (exp: UninitializedPropertyAccessException) {
            ALog.getInstance()
                .w(TAG, "<syncProfileConfigs> MainActivity not initialized, skip reload check")
            return
        }

        if (selectedProfileUpdated) {
            ALog.getInstance()
                .d(TAG, "<syncProfileConfigs> selectedProfile updated, calling serviceReload...")
            runCatching {
                // A reload failure is only logged; the synced profiles and stored list stay as
                // they are.
                Libbox.newStandaloneCommandClient().serviceReload()
                ALog.getInstance().d(TAG, "<syncProfileConfigs> serviceReload done")
            }.onFailure { exp ->
                ALog.getInstance().e(TAG, "<syncProfileConfigs> serviceReload FAILED, exp=$exp")
            }
        } else {
            ALog.getInstance()
                .d(TAG, "<syncProfileConfigs> selectedProfile NOT updated, no reload needed")
        }
    }

    private suspend fun strategyProfileAppend(
        ctx: Context,
        strategy: AccessStrategy,
    ): Long? {
        val strategyName = strategy.strategyId
        val profileURL = strategy.subscribedUrl
        val createdTyped = TypedProfile()
        val createdProfile = Profile(name = strategyName, typed = createdTyped)
        // The order is taken before the download, so a failed create still uses up this call to
        // nextOrder.
        createdProfile.userOrder = ProfileManager.nextOrder()

        try {
            // Any download, check, write or database exception below is caught, and the method
            // returns null.
            val configContent = HTTPClient().use { http -> http.getString(profileURL) }
            // An invalid config throws here, before anything is written, so no file or profile is
            // created for it.
            Libbox.checkConfig(configContent)

            val fileId = ProfileManager.nextFileID()
            // Falls back to internal storage when external storage is unavailable; the file name
            // comes from nextFileID.
            val externalFilesDir = ctx.getExternalFilesDir(null) ?: ctx.filesDir
            val configDirectory = File(externalFilesDir, "configs")
            configDirectory.mkdirs()
            val profileConfigFile = File(configDirectory, "$fileId.json")
            ConfigFileManager.writeConfig(ctx, profileConfigFile.path, configContent)
            createdTyped.path = profileConfigFile.path
            createdTyped.type = TypedProfile.Type.Remote
            createdTyped.remoteURL = profileURL
            createdTyped.lastUpdated = Date()
            createdTyped.autoUpdate = true
            createdTyped.autoUpdateInterval = 5

            // Returns the stored profile, whose id becomes the strategy's profileId.
            val savedProfile = ProfileManager.create(createdProfile)

            ALog.getInstance().d(
                TAG, "<strategyProfileAppend> success, strategyId=${createdProfile.name}"
                        + ", url=${createdProfile.typed.remoteURL}, path=${createdProfile.typed.path}"
                        + ", profileId=${savedProfile.id}"
            )
            return savedProfile.id
        } catch (exp: Throwable) {
            ALog.getInstance().e(
                TAG, "<strategyProfileAppend> [EXCEPTION] strategyId=${createdProfile.name}"
                        + ", url=${createdProfile.typed.remoteURL}, path=${createdProfile.typed.path}"
                        + ", exp=$exp"
            )
            // Null tells both callers to leave the strategy's profileId unchanged.
            return null
        }
    }

    /**
     * 策略Profile更新
     *
     * @param profile 需要更新的Profile
     * @return Pair(更新是否成功, 配置内容是否变化)
     */
    private suspend fun strategyProfileUpdate(
        ctx: Context,
        profile: Profile
    ): Pair<Boolean, Boolean> {
        var isFileDataChanged = false
        try {
            // Uses the remoteURL the caller has just copied from the strategy.
            val configContent = HTTPClient().use { http -> http.getString(profile.typed.remoteURL) }
            Libbox.checkConfig(configContent)

            val path = profile.typed.path
            // A read failure counts as no old content, so the new config is written and reported
            // as changed.
            val oldContent = try {
                ConfigFileManager.readConfig(ctx, path)
            } catch (exp: Exception) {
                null
            }

            // Example: identical text gives Pair(true, false), so a running service is not
            // reloaded for this profile.
            if (oldContent == configContent) {
                isFileDataChanged = false
            } else {
                ConfigFileManager.writeConfig(ctx, path, configContent)
                isFileDataChanged = true
            }

            // The timestamp and database row are updated even when the content did not change.
            profile.typed.lastUpdated = Date()
            ProfileManager.update(profile)
            ALog.getInstance().d(
                TAG, "<strategyProfileUpdate> success, strategyId=${profile.name}"
                        + ", url=${profile.typed.remoteURL}, path=${profile.typed.path}"
            )
            return Pair(true, isFileDataChanged)
        } catch (exp: Throwable) {
            ALog.getInstance().e(
                TAG, "<strategyProfileUpdate> [EXCEPTION] strategyId=${profile.name}"
                        + ", url=${profile.typed.remoteURL}, path=${profile.typed.path}, exp=$exp"
            )
            // Returned on any exception, including a failed check, so a failure never counts as a
            // config change.
            return Pair(false, false)
        }
    }

    /**
     * Trims one log file per strategy, named from its strategyId plus ".log", through
     * KnlLogTrimmer.
     */
    internal fun trimKnlLogSize(ctx: Context, strategyList: List<AccessStrategy>) {
        for (strategy in strategyList) {
            val logFileName = "${strategy.strategyId}.log"
            KnlLogTrimmer.trimFile(ctx, logFileName)
        }
    }

}
