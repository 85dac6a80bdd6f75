/*
 * Declares an empty class whose companion holds only a log tag.
 */
package com.jallanix.sail.ui.diagnosis

/**
 * 诊断执行引擎
 */
class DiagnosisEngine {
    companion object {
        private const val TAG = "[VPN]/DiagnosisEngine"
    }

}
