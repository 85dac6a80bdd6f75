package com.jallanix.sail.vendor

import android.app.Activity
import androidx.camera.core.ImageAnalysis

/**
 * Build-specific hooks. A false checkUpdateAvailable or a null analyzer means that feature is
 * absent.
 */
interface VendorInterface {
    /**
     * Is check-update UI available in this build.
     */
    fun checkUpdateAvailable(): Boolean

    /**
     * Trigger update check UI flow.
     */
    fun checkUpdate(activity: Activity, byUser: Boolean)

    /**
     * Create a QR code analyzer, or null if none is available.
     */
    fun createQRCodeAnalyzer(
        onSuccess: (String) -> Unit,
        onFailure: (Exception) -> Unit
    ): ImageAnalysis.Analyzer?
}
