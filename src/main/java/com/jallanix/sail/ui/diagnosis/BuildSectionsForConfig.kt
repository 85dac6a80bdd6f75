/*
 * Rebuilds the activity's dynamic test sections from the given config, unconditionally.
 */
package com.jallanix.sail.ui.diagnosis

internal fun NetworkDiagnosisActivity.buildSectionsForConfig(config: DiagnosisConfig) {
    uiBuilder.buildDynamicSections(config)
}
