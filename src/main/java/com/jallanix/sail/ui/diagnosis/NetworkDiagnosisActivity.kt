/*
 * Drives a network diagnosis screen: it fills fixed device and network sections, loads and parses
 * a diagnosis config, runs the tests off the main thread and writes each result into both a state
 * store and the on-screen list. onCreate builds the components synchronously, then a coroutine
 * loads the config and goes through the phone-state permission check, which starts the run.
 * startNetworkDiagnosis and stopNetworkDiagnosis bracket every run by flipping isTesting, the
 * refresh button and its spinner; refresh and copy are refused while isTesting is true. The copy
 * action reads results back from stateManager and fixed values from uiBuilder to build plain text
 * for the clipboard.
 */
package com.jallanix.sail.ui.diagnosis

import android.Manifest
import android.animation.ObjectAnimator
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.animation.LinearInterpolator
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.jallanix.sail.Application
import com.jallanix.sail.R
import com.jallanix.sail.databinding.ActivityNetworkDiagnosisBinding
import com.jallanix.sail.ktx.CustomProgressDialog
import com.jallanix.sail.ktx.setupWindowInsets
import com.jallanix.sail.logger.ALog
import com.jallanix.sail.ui.shared.AbstractActivity
import com.jallanix.sail.utils.IpInfo
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 网络诊断 Activity
 * 添加网络诊断功能的原生子窗口页面
 * 使用 JSON 格式的诊断配置展示诊断结果
 */
class NetworkDiagnosisActivity : AbstractActivity<ActivityNetworkDiagnosisBinding>() {

    companion object {
        /**
         * Log tag passed to every ALog call in this class.
         */
        private const val TAG = "[VPN]/NetworkDiagnosisAct"
        /**
         * Bounds runDiagnosisWithTimeout, and is the duration_millis of generateTimeoutReport.
         */
        internal const val DIAGNOSIS_TIMEOUT_MS = 30000L // 30 seconds timeout
    }

    // Loading Dialog
    private var loadingDialog: CustomProgressDialog? = null

    // Components
    internal lateinit var configParser: DiagnosisConfigParser
    /**
     * Stores results under plural section keys such as "resolvers", "apis" and "hosts", which is
     * why incoming singular names are mapped before every update; the copy action reads its list
     * sections from here.
     */
    internal lateinit var stateManager: DiagnosisStateManager
    /**
     * Bound to binding.llDiagnosisContainer; it holds both the fixed device/network rows and the
     * config-driven sections, and onCopyResultClicked reads the fixed values back from it.
     */
    internal lateinit var uiBuilder: DiagnosisUIBuilder
    private lateinit var resultParser: DiagnosisResultParser
    private var diagnosisEngine: DiagnosisEngine? = null

    // 刷新图标动画
    private var refreshAnimator: ObjectAnimator? = null

    // 当前使用的配置
    internal var currentConfig: DiagnosisConfig? = null

    // 测试状态
    private var isTesting = false

    // 诊断任务 Job（用于取消）
    private var diagnosisJob: Job? = null

    // 原生诊断引擎
    internal lateinit var nativeDiagnosisEngine: NativeDiagnosisEngine

    // IP 信息加载任务
    private var ipInfoJob: Job? = null

    /**
     * The order of steps matters: components and the fixed sections exist before any coroutine
     * touches them, and nativeDiagnosisEngine is assigned before the launch, so later code can use
     * these lateinit fields without an UninitializedPropertyAccessException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 初始化基本 UI（返回按钮、刷新按钮、复制按钮）
        binding.ivBack.setOnClickListener {
            finish()
        }

        binding.ivRefresh.setOnClickListener {
            onRefreshClicked()
        }

        // 复制按钮点击监听
        binding.btnCopyResult.setOnClickListener {
            onCopyResultClicked()
        }

        setupWindowInsets()

        // 初始化基本组件（必须在协程外同步初始化）
        initializeComponents()

        // 初始化 NativeDiagnosisEngine
        nativeDiagnosisEngine = NativeDiagnosisEngine(this)

        // 在协程中初始化 UI
        lifecycleScope.launch {
            // If initializeUI throws, it has already dismissed the dialog and rethrown; the catch
            // still starts the diagnosis, and currentConfig may then be null, a case
            // startNetworkDiagnosis handles by loading the config itself.
            try {
                initializeUI()
                // 初始化完成后检查权限并开始诊断
                checkPermissionAndStartDiagnosis()
            } catch (e: Exception) {
                ALog.getInstance().e(TAG, "Failed to initialize: ${e.message}")
                // 即使初始化失败，也尝试开始诊断
                checkPermissionAndStartDiagnosis()
            }
        }
    }

    /**
     * Setup window insets for immersive mode
     */
    private fun setupWindowInsets() {
        // The title container gets the top inset plus 8dp, and the copy button gets the bottom
        // inset with no extra spacing.
        val rootView = binding.root
        val contentView = binding.llDiagnosisTitleContainer
        val bottomButtonContainer = binding.btnCopyResult
        rootView.setupWindowInsets(
            topView = contentView,
            topVisualSpacingDp = 8f, // 8dp
            bottomView = bottomButtonContainer,
            bottomVisualSpacingDp = 0f,
            tag = TAG
        )
    }

    /**
     * 检查权限并开始网络诊断
     */
    private fun checkPermissionAndStartDiagnosis() {
        // Android 6.0+ 需要动态获取 READ_PHONE_STATE 权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Each branch reaches startNetworkDiagnosis exactly once: directly when the permission
            // is already granted or the OS is below M, or through the launcher callback after the
            // user answers.
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.READ_PHONE_STATE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // 权限已授予，开始诊断
                ALog.getInstance().d(TAG, "READ_PHONE_STATE permission already granted, starting diagnosis")
                startNetworkDiagnosis()
            } else {
                // 请求权限
                ALog.getInstance().d(TAG, "READ_PHONE_STATE permission not granted, requesting...")
                // The result arrives in phoneStatePermissionLauncher, which starts the diagnosis
                // whether or not the permission was granted.
                phoneStatePermissionLauncher.launch(Manifest.permission.READ_PHONE_STATE)
            }
        } else {
            // Android 6.0 以下，不需要动态权限，直接开始诊断
            ALog.getInstance().d(TAG, "Android version < M, no permission needed, starting diagnosis")
            startNetworkDiagnosis()
        }
    }

    /**
     * 权限请求结果回调
     */
    private val phoneStatePermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            // Denial only affects detectCellularNetworkType, which catches the SecurityException
            // and falls back to bandwidth or a default of "4G".
            ALog.getInstance().d(TAG, "READ_PHONE_STATE permission granted")
        } else {
            ALog.getInstance().d(TAG, "READ_PHONE_STATE permission denied, using fallback method")
        }
        // 无论权限是否授予，都开始诊断
        startNetworkDiagnosis()
    }

    /**
     * Initialize components (called synchronously before coroutines)
     * 在协程外调用，以确保组件在使用前已初始化
     */
    private fun initializeComponents() {
        // Runs before the UI coroutine so that initializeUI, updateFixedSections and the click
        // handlers all find these parsers and builders ready.
        configParser = DiagnosisConfigParser()
        stateManager = DiagnosisStateManager()
        resultParser = DiagnosisResultParser()
        uiBuilder = DiagnosisUIBuilder(this, binding.llDiagnosisContainer)
        diagnosisEngine = DiagnosisEngine()

        // 在协程外构建固定部分的UI（device, network），确保立即可用
        uiBuilder.buildFixedSections()
    }

    /**
     * Initialize UI
     */
    private suspend fun initializeUI() {
        // The same cacheExists flag decides both showing and hiding the dialog. For example, with
        // a cache present no dialog is shown and nothing is dismissed after loadConfig returns;
        // without one, the dialog stays up exactly for the duration of loadConfig.
        try {
            // Load diagnosis configuration
            // 如果缓存不存在，则显示 loading dialog
            val cacheExists = DiagnosisConfigLoader.hasCache()

            val needLoadingDialog = !cacheExists
            // 无缓存时，显示 loading dialog
            if (needLoadingDialog) {
                withContext(Dispatchers.Main) {
                    showLoadingDialog(getString(R.string.network_diagnosis_loading_config))
                }
            }

            // 加载配置
            // loading dialog 的显示由本方法统一控制
            val configJson = DiagnosisConfigLoader.loadConfig(this, coroutineScope = lifecycleScope)

            // 配置加载完成后，在主线程中关闭 loading dialog
            if (needLoadingDialog) {
                withContext(Dispatchers.Main) {
                    hideLoadingDialog()
                }
            }

            // Parse configuration
            currentConfig = configParser.parseConfig(configJson)
            // A null parse result skips test-item setup and section building, but the fixed
            // sections below are still updated. A failed validation is only logged, and the config
            // is used anyway.
            if (currentConfig != null) {
                if (!configParser.validateConfig(currentConfig!!)) {
                    ALog.getInstance().w(TAG, "Config validation failed, but continuing...")
                }

                // Initialize state manager with config
                stateManager.initTestItems(currentConfig!!)

                // 在主线程中构建UI，确保顺序
                val config = currentConfig!!
                withContext(Dispatchers.Main) {
                    // Sections are built on the main thread after initTestItems, so the rows exist
                    // before any diagnosis update tries to change them.
                    uiBuilder.buildSections(config)
                }
            }

            // 更新所有固定部分（包括 device 和 network 的数据更新）
            updateFixedSections()
        } catch (e: Exception) {
            // The dialog is dismissed here as well, because an exception thrown during loadConfig
            // would skip the normal hide. The rethrow lets onCreate's catch log it and still start
            // the diagnosis.
            ALog.getInstance().e(TAG, "Failed to initialize UI: ${e.message}")
            // 移除 loading dialog
            withContext(Dispatchers.Main) {
                hideLoadingDialog()
            }
            throw e
        }
    }

    /**
     * Show loading dialog
     */
    private fun showLoadingDialog(message: String? = null) {
        // One dialog instance is reused: a non-null message replaces its title, and show is called
        // only when the dialog is not already visible, so repeated calls do not stack dialogs.
        if (loadingDialog == null) {
            loadingDialog = CustomProgressDialog(this)
        }
        message?.let { loadingDialog!!.setTitle(it) }
        if (!loadingDialog!!.isShowing) {
            loadingDialog!!.show()
        }
    }

    /**
     * Hide loading dialog
     */
    internal fun hideLoadingDialog() {
        // Clearing the field makes the next showLoadingDialog create a fresh dialog; when no
        // dialog exists, the call does nothing.
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    /**
     * Update all fixed sections: device and network
     * 更新固定在顶部的区域（device 和 network）
     */
    private fun updateFixedSections() {
        // 更新 device 信息
        val deviceModel = Build.MODEL
        val osVersion = Build.VERSION.RELEASE
        // The app version is shown as "versionName/versionCode", for example "2.3.1/57"; any
        // exception from the package lookup yields "Unknown".
        val appVersion = try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            "${packageInfo.versionName}/${packageInfo.versionCode}"
        } catch (e: Exception) {
            "Unknown"
        }
        uiBuilder.updateDeviceInfo(deviceModel, osVersion, appVersion)

        // 更新 network 信息
        val defaultIP = "--"
        // "--" placeholders fill IP and ISP until fetchIpInfoAndUpdate replaces them with fetched
        // values.
        val defaultISP = "--"

        // 更新固定部分（status, interface_type, IP, ISP）
        updateNetworkInfoUI(defaultIP, defaultISP)

        // 异步获取 IP 和 ISP 信息并更新
        fetchIpInfoAndUpdate()
    }

    /**
     * Update network fixed section UI
     * 更新 network 的固定部分（status, interface_type, IP, ISP）
     */
    internal fun updateNetworkInfoUI(ipAddress: String, isp: String) {
        // Status and interface type are re-read from the system on every call, so each IP update
        // also refreshes the connection state. Values outside the mapping are capitalized:
        // "unknown" becomes "Unknown", and "3G" or "2G" pass through unchanged.
        val networkInfo = getNetworkInfo()
        val status = if (networkInfo.status == "connected") "Connected" else "Not Connected"
        // 将 interfaceType 转换为标准格式
        val interfaceType = when (networkInfo.interfaceType) {
            "wifi" -> "WiFi"
            "ethernet" -> "Ethernet"
            "5G" -> "5G"
            "4G" -> "4G"
            else -> networkInfo.interfaceType.capitalize()
        }

        uiBuilder.updateNetworkInfo(
            status,
            interfaceType,
            ipAddress,
            isp,
            null
        )
    }

    /**
     * Fetch IP and ISP info asynchronously and update UI
     */
    private fun fetchIpInfoAndUpdate() {
        // 取消之前的加载任务
        ipInfoJob?.cancel()

        // 异步获取 IP 和 ISP 信息
        ipInfoJob = lifecycleScope.launch {
            // Any earlier fetch was cancelled above, so only the latest job writes to the UI. The
            // fetch runs on IO, and a null IpInfo or a null field falls back to "--".
            try {
                val ipInfo: IpInfo? = withContext(Dispatchers.IO) {
                    fetchIpInfoOrNull()
                }

                // 检查 Activity 是否仍然处于活动状态
                ALog.getInstance().d(TAG, "<fetchIpInfoAndUpdate> after fetch, lifecycleState=${lifecycle.currentState}")
                // STARTED covers both started and resumed. Once the activity is stopped or
                // destroyed, the fetched values are dropped instead of being written to the rows.
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    ALog.getInstance().d(TAG, "<fetchIpInfoAndUpdate> lifecycle not STARTED, skip UI update")
                    return@launch
                }

                // 在主线程中更新UI
                withContext(Dispatchers.Main) {
                    // Fetch failures other than cancellation are only logged, so the "--"
                    // placeholders remain in that case.
                    updateNetworkInfoUI(ipInfo?.ip ?: "--", ipInfo?.isp ?: "--")
                }
            } catch (e: CancellationException) {
                // 协程取消是正常的，不需要记录错误
                throw e
            } catch (e: Exception) {
                ALog.getInstance().w(TAG, "<fetchIpInfoAndUpdate> Failed to fetch IP/ISP info: ${e.message}")
            }
        }
    }

    /**
     * Refresh button click
     * 刷新固定 section 的数据并重新触发网络诊断
     */
    private fun onRefreshClicked() {
        // 如果正在测试，弹窗提示并直接返回
        if (isTesting) {
            // While a run is in progress, refresh only shows a message; otherwise it re-fetches
            // IP/ISP and starts a new run.
            val message = getString(R.string.network_diagnosis_testing)
            popupMessage(message, false)
            return
        }

        // 刷新固定 section 的数据
        fetchIpInfoAndUpdate()

        // 重新开始网络诊断
        startNetworkDiagnosis()
    }

    /**
     * Start network diagnosis
     */
    private fun startNetworkDiagnosis() {
        // isTesting stays true until stopNetworkDiagnosis runs at the end of the job or in its
        // catch. The refresh and copy handlers refuse to act while it is set.
        isTesting = true

        // 启动旋转动画
        startRefreshAnimation()

        // 禁用刷新按钮
        binding.ivRefresh.isEnabled = false
        binding.ivRefresh.isClickable = false

        // 重置状态
        stateManager.reset()
        // Both stores are cleared before the job starts, so a re-run begins from empty results
        // rather than showing the previous run's statuses.
        uiBuilder.resetAllTests()

        // 确保配置已准备好
        diagnosisJob = lifecycleScope.launch {
            try {
                // 检查是否已有配置，没有则加载
                if (currentConfig == null) {
                    // This path is taken when initializeUI failed or its parse returned null. If
                    // this parse also gives null, no test items are set up and the run still goes
                    // ahead.
                    val configJson = DiagnosisConfigLoader.loadConfigForDiagnosis(
                        this@NetworkDiagnosisActivity,
                        coroutineScope = lifecycleScope
                    )
                    val config = configParser.parseConfig(configJson)
                    withContext(Dispatchers.Main) {
                        currentConfig = config
                        config?.let { stateManager.initTestItems(it) }
                    }
                } else {
                    // The test items are set up again on every run, after the stateManager.reset()
                    // above.
                    val config = currentConfig!!
                    withContext(Dispatchers.Main) {
                        stateManager.initTestItems(config)
                    }
                }

                // 在后台线程执行网络诊断 tests
                val result = withContext(Dispatchers.IO) {
                    // The engine's report, or the timeout report (pending items marked) after 30 s.
                    runDiagnosisWithTimeout()
                }

                // 在主线程处理诊断结果
                withContext(Dispatchers.Main) {
                    // 处理最终结果
                    handleFinalReport(result)
                    // The final report is applied before isTesting is cleared, so copying becomes
                    // possible only once the final statuses are stored.
                    stopNetworkDiagnosis()
                }
            } catch (e: Exception) {
                // Any failure, including one from loading the config, ends the run without a final
                // report but still restores the refresh button and clears isTesting.
                ALog.getInstance().e(TAG, "Network diagnosis failed: ${e.message}")
                withContext(Dispatchers.Main) {
                    // 处理异常
                    stopNetworkDiagnosis()
                }
            }
        }
    }

    /**
     * Handle diagnosis update
     */
    internal fun handleDiagnosisUpdate(update: ParsedUpdate) {
        // Map section name: API returns "api", but UI builder uses "apis" (plural to match mapping)
        val mappedSection = when (update.section) {
            "resolver" -> "resolvers"
            "api" -> "apis"
            "host" -> "hosts"
            else -> update.section
        }

        // Singular names from updates are mapped to the plural keys stateManager uses, for example
        // "api" to "apis". Names that are already plural or unknown pass through unchanged, while
        // uiBuilder still receives the original name.
        ALog.getInstance().d(TAG, "handleDiagnosisUpdate - section: ${update.section} -> $mappedSection, name: ${update.name}, status: ${update.status}, resultText: ${update.resultText}")

        // Update state manager
        stateManager.updateItemStatus(
            mappedSection,
            update.name,
            update.status,
            update.resultText,
            update.errorCode
        )

        // Update UI (use original section name for UI builder mapping)
        uiBuilder.updateTestResult(update.section, update.name, update.status, update.resultText)
    }

    /**
     * Mark pending items as timeout
     */
    internal fun markPendingItemsAsTimeout() {
        // Only items still PENDING or TESTING are changed. For example, an item in TESTING becomes
        // ERROR with text "Timeout" and code "TIMEOUT" in both stores, while items that already
        // finished keep their results.
        val allResults = stateManager.getAllResults()
        for ((section, items) in allResults) {
            for ((name, result) in items) {
                if (result.status == TestStatus.PENDING || result.status == TestStatus.TESTING) {
                    val mappedSection = when (section) {
                        "resolvers" -> "resolvers"
                        "apis" -> "apis"
                        "hosts" -> "hosts"
                        else -> section
                    }
                    stateManager.updateItemStatus(
                        mappedSection,
                        name,
                        TestStatus.ERROR,
                        "Timeout",
                        "TIMEOUT"
                    )
                    uiBuilder.updateTestResult(section, name, TestStatus.ERROR, "Timeout")
                    ALog.getInstance().w(TAG, "Marked timeout: section=$section, name=$name")
                }
            }
        }
    }

    /**
     * Generate minimal timeout report
     */
    internal fun generateTimeoutReport(): String {
        // A fixed JSON string with meta.timeout set to true and empty resolvers, connectivity and
        // api_tests arrays, so it carries no test entries that could overwrite statuses already
        // stored.
        return """{"meta": {"version": "0.1.0","duration_millis": ${DIAGNOSIS_TIMEOUT_MS},"timeout": true},"resolvers": [],"connectivity": [],"api_tests": []}"""
    }

    /**
     * Handle final report
     */
    internal fun handleFinalReport(jsonReport: String) {
        try {
            // The parsed map is keyed section → item name → result. Each section name gets the
            // same singular-to-plural mapping as handleDiagnosisUpdate before stateManager is
            // updated, and the payload is stored along with status, text and error code.
            val sections = resultParser.parseFinalReport(jsonReport)

            ALog.getInstance().d(TAG, "handleFinalReport - parsed ${sections.size} sections: ${sections.keys}")

            for ((section, items) in sections) {
                val mappedSection = when (section) {
                    "resolver" -> "resolvers"
                    "api" -> "apis"
                    "host" -> "hosts"
                    else -> section
                }

                ALog.getInstance().d(TAG, "handleFinalReport - section: $section -> $mappedSection, items: ${items.keys}")

                for ((name, testResult) in items) {
                    ALog.getInstance().d(TAG, "handleFinalReport - updating: section=$mappedSection, name=$name, status=${testResult.status}, resultText=${testResult.resultText}")
                    stateManager.updateItemStatus(
                        mappedSection,
                        name,
                        testResult.status,
                        testResult.resultText,
                        testResult.errorCode,
                        testResult.payload
                    )
                }
            }

            // 更新 UI
            uiBuilder.updateAllResults(sections)

            // 验证 stateManager 中的数据
            val stateManagerResults = stateManager.getAllResults()
            ALog.getInstance().d(TAG, "handleFinalReport - stateManager sections: ${stateManagerResults.keys}")
            for ((section, items) in stateManagerResults) {
                ALog.getInstance().d(TAG, "handleFinalReport - stateManager[$section]: ${items.keys}")
            }

            ALog.getInstance().d(TAG, "Final report processed: ${sections.size} sections")
        } catch (e: Exception) {
            // Errors are only logged, so the caller still goes on to stopNetworkDiagnosis.
            ALog.getInstance().e(TAG, "Failed to process final report: ${e.message}")
        }
    }

    /**
     * Copy button click
     * 复制诊断结果到剪切板
     */
    private fun onCopyResultClicked() {
        // 如果正在测试，弹窗提示并直接返回
        if (isTesting) {
            // Copying is blocked mid-run, so the text always reflects a finished run, or no run at
            // all.
            val message = getString(R.string.network_diagnosis_testing)
            popupMessage(message, false)
            return
        }

        try {
            val sb = StringBuilder()

            // 从 stateManager 获取当前已标注的结果
            val stateManagerResults = stateManager.getAllResults()
            ALog.getInstance().d(TAG, "onCopyResultClicked - stateManager sections: ${stateManagerResults.keys}")
            for ((section, items) in stateManagerResults) {
                ALog.getInstance().d(TAG, "onCopyResultClicked - section[$section]: ${items.size} items")
                for ((itemName, testResult) in items) {
                    ALog.getInstance().d(TAG, "onCopyResultClicked - [$section][$itemName]: status=${testResult.status}, resultText=${testResult.resultText}")
                }
            }

            // 固定部分：从 uiBuilder 获取 device 和 network 信息

            // Device 部分
            sb.append("Device\n")
            // Each fixed value falls back when the UI has no value: model and OS come from Build,
            // app version becomes "Unknown", and network fields become "--".
            val model = uiBuilder.getFixedSectionValue("device", "Model") ?: Build.MODEL
            val osVersion = uiBuilder.getFixedSectionValue("device", "OS Version") ?: Build.VERSION.RELEASE
            val appVersion = uiBuilder.getFixedSectionValue("device", "APP Version") ?: "Unknown"
            sb.append("Model: ${model}\n")
            sb.append("OS Version: ${osVersion}\n")
            sb.append("APP Version: ${appVersion}\n\n")

            // Network 部分
            sb.append("Network\n")
            val status = uiBuilder.getFixedSectionValue("network", "Status") ?: "--"
            val interfaceType = uiBuilder.getFixedSectionValue("network", "Interface Type") ?: "--"
            val ip = uiBuilder.getFixedSectionValue("network", "IP") ?: "--"
            val isp = uiBuilder.getFixedSectionValue("network", "ISP") ?: "--"
            sb.append("Status: ${status}\n")
            sb.append("Interface Type: ${interfaceType}\n")
            sb.append("IP: ${ip}\n")
            sb.append("ISP: ${isp}\n")
            // 如果 Error 字段可见，也包含在内
            if (uiBuilder.isFixedSectionItemVisible("network", "Error")) {
                val error = uiBuilder.getFixedSectionValue("network", "Error")
                sb.append("Error: ${error ?: "--"}\n")
            }
            sb.append("\n")

            // 列表部分：从 stateManager 获取当前已标注的结果
            // 固定部分已经在上面的 sb 中输出了，这里只处理列表部分
            val listSections = stateManager.getAllSections().filter { it != "redirect_targets" }.toSet()
            val sectionResults = stateManagerResults.filterKeys { it in listSections }

            for ((section, items) in sectionResults) {

                // Known keys get display titles, for example "apis" → "API Test". A section like
                // "apis" holding item "login" with result "200 OK" produces the lines "API Test",
                // "login: 200 OK" and a blank line.
                val sectionTitle = when (section) {
                    "resolvers" -> "DNS"
                    "apis" -> "API Test"
                    "hosts" -> "Host Ping"
                    else -> section
                }

                sb.append("$sectionTitle\n")

                for ((name, testResult) in items) {
                    sb.append("$name: ${testResult.resultText}\n")
                }

                sb.append("\n")
            }

            val resultText = sb.toString()

            // 复制到剪切板
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Diagnosis Result", resultText)
            clipboard.setPrimaryClip(clip)

            // 弹窗提示
            val message = getString(R.string.network_diagnosis_result_copied)
            popupMessage(message, false)
        } catch (e: Exception) {
            ALog.getInstance().e(TAG, "Failed to copy result: ${e.message}")
            // The failure message is built with the exception text, or an empty string when that
            // text is null.
            val message = getString(R.string.network_diagnosis_copy_failed, e.message ?: "")
            popupMessage(message, false)
        }
    }

    /**
     * Get network info
     * Returns: status, interfaceType, dnsServers
     */
    private fun getNetworkInfo(): NetworkInfo {
        // Below Android M, activeNetwork is treated as null, which routes detection to the
        // deprecated activeNetworkInfo branch; on M and above that branch also runs when there is
        // no active network.
        val connectivityManager = Application.connectivity
        val activeNetwork = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager.activeNetwork
        } else {
            null
        }

        var status = "disconnected"
        var interfaceType = "unknown"
        val dnsServers = mutableListOf<String>()

        if (activeNetwork != null) {
            val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            if (networkCapabilities != null) {
                // Check if connected
                val hasInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                val isValidated = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                // "connected" requires both INTERNET and VALIDATED. A Wi-Fi network that has not
                // passed validation therefore reports interface "wifi" with status "disconnected".
                if (hasInternet && isValidated) {
                    status = "connected"
                }

                // Determine interface type
                when {
                    // Transports are checked in the order Wi-Fi, cellular, Ethernet, so a network
                    // with several transports is reported as the first match.
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                        interfaceType = "wifi"
                    }
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                        interfaceType = detectCellularNetworkType(networkCapabilities)
                    }
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
                        interfaceType = "ethernet"
                    }
                    else -> {
                        interfaceType = "unknown"
                    }
                }

                // Get DNS servers
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        val linkProperties = connectivityManager.getLinkProperties(activeNetwork)
                        if (linkProperties != null) {
                            val dnsList = linkProperties.dnsServers
                            if (dnsList != null) {
                                for (dnsAddress in dnsList) {
                                    // An address with a null hostAddress is still added, as an
                                    // empty string.
                                    val dnsStr = dnsAddress.hostAddress ?: ""
                                    dnsServers.add(dnsStr)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        ALog.getInstance().w(TAG, "Failed to get DNS servers: ${e.message}")
                    }
                }
            }
        } else {
            // No active Network available, use deprecated method
            @Suppress("DEPRECATION")
            val networkInfo = connectivityManager.activeNetworkInfo
            if (networkInfo != null && networkInfo.isConnected) {
                status = "connected"
                interfaceType = when (networkInfo.type) {
                    ConnectivityManager.TYPE_WIFI -> "wifi"
                    // In this legacy branch every mobile connection is reported as "4G", with no
                    // generation detection.
                    ConnectivityManager.TYPE_MOBILE -> "4G"
                    ConnectivityManager.TYPE_ETHERNET -> "ethernet"
                    else -> "unknown"
                }
            }
        }

        if (dnsServers.isEmpty()) {
            ALog.getInstance().w(TAG, "Unable to get DNS servers from system")
        }

        return NetworkInfo(status, interfaceType, dnsServers)
    }

    /**
     * Build device JSON
     */
    private fun buildDeviceJSON(): String {
        val model = Build.MODEL
        val osVersion = Build.VERSION.RELEASE
        val language = Locale.getDefault().language

        return """{"model":"$model","os_version":"$osVersion","language":"$language"}"""
    }

    /**
     * Detect cellular network type (5G, 4G, 3G, 2G)
     * Uses multiple methods for better accuracy
     * 返回格式化后的字符串（2G、3G、4G、5G）用于UI展示
     */
    private fun detectCellularNetworkType(networkCapabilities: NetworkCapabilities): String {
        // Method 1: Use TelephonyManager for accurate detection (API 30+)
        // Note: Requires READ_PHONE_STATE permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Telephony detection runs only on API 30 and above. A SecurityException from
            // dataNetworkType falls back to networkType on API 31 and above, or to
            // NETWORK_TYPE_UNKNOWN otherwise; if that fallback throws too, the outer catch sends
            // control to the bandwidth check.
            try {
                val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                if (telephonyManager != null) {
                    val dataNetworkType = try {
                        // Try to get data network type
                        telephonyManager.dataNetworkType
                    } catch (e: SecurityException) {
                        // Fallback: try networkType
                        ALog.getInstance().w(TAG, "No permission for dataNetworkType, trying networkType")
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            telephonyManager.networkType
                        } else {
                            TelephonyManager.NETWORK_TYPE_UNKNOWN
                        }
                    } catch (e: Exception) {
                        ALog.getInstance().w(TAG, "Failed to get dataNetworkType: ${e.message}, trying networkType")
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            telephonyManager.networkType
                        } else {
                            TelephonyManager.NETWORK_TYPE_UNKNOWN
                        }
                    }

                    // Listed types return at once. Types not listed, including
                    // NETWORK_TYPE_UNKNOWN, leave the when without returning and continue to the
                    // bandwidth estimate.
                    when (dataNetworkType) {
                        TelephonyManager.NETWORK_TYPE_GPRS,
                        TelephonyManager.NETWORK_TYPE_EDGE -> return "2G"
                        TelephonyManager.NETWORK_TYPE_UMTS,
                        TelephonyManager.NETWORK_TYPE_CDMA,
                        TelephonyManager.NETWORK_TYPE_EVDO_0,
                        TelephonyManager.NETWORK_TYPE_EVDO_A,
                        TelephonyManager.NETWORK_TYPE_1xRTT,
                        TelephonyManager.NETWORK_TYPE_HSDPA,
                        TelephonyManager.NETWORK_TYPE_HSUPA,
                        TelephonyManager.NETWORK_TYPE_HSPA,
                        TelephonyManager.NETWORK_TYPE_EVDO_B -> return "3G"
                        TelephonyManager.NETWORK_TYPE_LTE,
                        TelephonyManager.NETWORK_TYPE_EHRPD,
                        TelephonyManager.NETWORK_TYPE_HSPAP -> return "4G"
                        TelephonyManager.NETWORK_TYPE_GSM -> return "2G"
                        TelephonyManager.NETWORK_TYPE_NR -> return "5G"  // 5G NR (Non-Standalone or Standalone)
                        else -> {
                            // Fall through to bandwidth method
                        }
                    }
                }
            } catch (e: SecurityException) {
                ALog.getInstance().w(TAG, "No READ_PHONE_STATE permission, using fallback method")
            } catch (e: Exception) {
                ALog.getInstance().w(TAG, "Failed to get network type from TelephonyManager: ${e.message}")
            }
        }

        // Method 2: Fallback to bandwidth-based detection
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and above, a downstream estimate of at least 100000 kbps returns "5G", for
            // example 150000 → "5G", while 20000 → "4G". An estimate of zero or below, or any
            // lower API level, reaches the final "4G".
            val bandwidthKbps = networkCapabilities.linkDownstreamBandwidthKbps
            if (bandwidthKbps > 0) {
                return when {
                    bandwidthKbps >= 100000 -> "5G"  // >= 100 Mbps
                    else -> "4G"  // < 100 Mbps
                }
            }
        }

        // Default fallback
        return "4G"
    }

    /**
     * Build network JSON
     */
    private fun buildNetworkJSON(networkInfo: NetworkInfo): String {
        val sb = StringBuilder()
        sb.append("{")
        sb.append("\"status\":\"${networkInfo.status}\",")
        sb.append("\"interface_type\":\"${networkInfo.interfaceType}\"")

        if (networkInfo.dnsServers.isNotEmpty()) {
            sb.append(",\"dns_servers\":[")
            for ((index, dns) in networkInfo.dnsServers.withIndex()) {
                if (index > 0) sb.append(",")
                sb.append("\"$dns\"")
            }
            sb.append("]")
        }

        sb.append("}")
        return sb.toString()
    }

    /**
     * Stop network diagnosis
     */
    internal fun stopNetworkDiagnosis() {
        // Undoes everything startNetworkDiagnosis set up. It is called on the main thread from
        // both the success and the failure path of the job.
        isTesting = false
        stopRefreshAnimation()
        binding.ivRefresh.isEnabled = true
        binding.ivRefresh.isClickable = true
        diagnosisJob = null
    }

    /**
     * Start refresh icon rotation animation
     */
    private fun startRefreshAnimation() {
        // Any running animator is ended first, so repeated starts never leave two animators on the
        // icon. Each full turn takes 700 ms and repeats until stopRefreshAnimation.
        stopRefreshAnimation()
        refreshAnimator = ObjectAnimator.ofFloat(binding.ivRefresh, "rotation", 0f, 360f).apply {
            duration = 700 // 700ms per rotation
            interpolator = LinearInterpolator()
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.RESTART
            start()
        }
    }

    /**
     * Stop refresh icon rotation animation
     */
    private fun stopRefreshAnimation() {
        // end() jumps the rotation to its end value of 360°, which looks the same as the icon's
        // resting position.
        refreshAnimator?.end()
        refreshAnimator = null
    }

    /**
     * Cleanup is done after super.onDestroy: the dialog is closed, the IP fetch is cancelled, and
     * a run still active is cancelled with its unfinished items marked as timed out in both
     * stores.
     */
    override fun onDestroy() {
        super.onDestroy()

        // Hide loading dialog
        hideLoadingDialog()

        // 取消 IP 信息加载任务
        ipInfoJob?.cancel()
        ipInfoJob = null

        // Cancel diagnosis job if still running
        if (diagnosisJob?.isActive == true) {
            ALog.getInstance().d(TAG, "Cancelling ongoing diagnosis on destroy")
            diagnosisJob?.cancel()
            // Mark pending items as timeout
            markPendingItemsAsTimeout()
        }

        // Reset animation and testing state
        stopRefreshAnimation()
        isTesting = false
        diagnosisJob = null
    }

    /**
     * Answers the base class hook with true.
     */
    override fun shouldInitImmersionBar(): Boolean {
        return true
    }

    override fun onResume() {
        super.onResume()
        // 注意：刷新按钮点击时由 onRefreshClicked 负责刷新，这里不再额外刷新
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Network info data class
     */
    private data class NetworkInfo(
        val status: String,
        val interfaceType: String,
        val dnsServers: List<String>
    )

}
