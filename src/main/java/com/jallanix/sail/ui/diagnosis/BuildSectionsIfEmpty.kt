/*
 * Builds the dynamic test sections from the config only while the test section is still empty, so
 * repeat calls don't rebuild it.
 */
package com.jallanix.sail.ui.diagnosis

import com.jallanix.sail.logger.ALog

internal fun NetworkDiagnosisActivity.buildSectionsIfEmpty(config: DiagnosisConfig) {
    if (uiBuilder.isTestSectionEmpty) {
        ALog.getInstance().d("[VPN]/NetworkDiagnosisAct", "UI not built yet, building now...")
        uiBuilder.buildDynamicSections(config)
    }
}
