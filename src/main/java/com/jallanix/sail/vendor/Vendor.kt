/*
 * Implements VendorInterface with no vendor features: update checks report unavailable and do
 * nothing, and callers get null instead of a QR code analyzer.
 */
package com.jallanix.sail.vendor

import android.app.Activity
import androidx.camera.core.ImageAnalysis

object Vendor : VendorInterface {
    override fun checkUpdateAvailable(): Boolean = false

    override fun checkUpdate(activity: Activity, byUser: Boolean) {
        // no-op
    }

    override fun createQRCodeAnalyzer(
        onSuccess: (String) -> Unit,
        onFailure: (Exception) -> Unit
    ): ImageAnalysis.Analyzer? = null
}
