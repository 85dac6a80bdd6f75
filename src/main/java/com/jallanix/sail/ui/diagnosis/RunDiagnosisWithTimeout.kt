/*
 * Runs the native diagnosis engine under a time limit for the diagnosis activity. It loads and
 * parses the config, then hands each parsed update to a handler on the main thread. It returns the
 * engine's report string, or a timeout report if the limit expires.
 */
package com.jallanix.sail.ui.diagnosis

import androidx.lifecycle.lifecycleScope
import com.jallanix.sail.logger.ALog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun NetworkDiagnosisActivity.runDiagnosisWithTimeout(): String {
    val configJson = DiagnosisConfigLoader.loadConfigForDiagnosis(this, coroutineScope = lifecycleScope)
    val rawConfig = configParser.parseConfig(configJson)

    ALog.getInstance().d("[VPN]/NetworkDiagnosisAct", "Using native diagnosis engine")
    ALog.getInstance().d(
        "[VPN]/NetworkDiagnosisAct",
        "Config loaded, resolvers=${rawConfig.resolvers?.size}, hosts=${rawConfig.hosts?.size}, apis=${rawConfig.apis?.size}"
    )

    // Updates are forwarded to the UI thread; on timeout pending items are marked and a timeout report is returned
    return withTimeoutOrNull(NetworkDiagnosisActivity.DIAGNOSIS_TIMEOUT_MS) {
        // Each update gets its own main-thread coroutine, so the engine's callback never waits for
        // UI handling.
        nativeDiagnosisEngine.runDiagnosis(rawConfig) { update: ParsedUpdate ->
            lifecycleScope.launch(Dispatchers.Main) {
                handleDiagnosisUpdate(update)
            }
        }
    } ?: run {
        ALog.getInstance().w("[VPN]/NetworkDiagnosisAct", "Diagnosis timeout after 30000ms")
        // Marking pending items changes UI state, so it runs on the main thread before the timeout
        // report is built.
        withContext(Dispatchers.Main) {
            markPendingItemsAsTimeout()
        }
        generateTimeoutReport()
    }
}
