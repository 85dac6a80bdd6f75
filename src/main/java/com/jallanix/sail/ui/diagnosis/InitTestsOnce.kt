/*
 * On the first call only, while no config is stored, keeps the config, initializes test items and
 * builds sections.
 */
package com.jallanix.sail.ui.diagnosis

internal fun NetworkDiagnosisActivity.initTestsOnce(config: DiagnosisConfig?) {
    if (currentConfig == null) {
        currentConfig = config
        // A null config on that first call throws here.
        stateManager.initTestItems(config!!)
        uiBuilder.buildDynamicSections(config)
    }
}
