/*
 * Shows the looked-up IP address and ISP in the activity's network-info UI, but only while the
 * activity is at least STARTED.
 */
package com.jallanix.sail.ui.diagnosis

import androidx.lifecycle.Lifecycle
import com.jallanix.sail.logger.ALog
import com.jallanix.sail.utils.IpInfo

internal fun NetworkDiagnosisActivity.updateNetworkInfoOnMain(ipInfo: IpInfo?) {
    ALog.getInstance().d(
        "[VPN]/NetworkDiagnosisAct", "<fetchIpInfoAndUpdate> on Main, lifecycleState=" + lifecycle.currentState
    )
    // Skips touching the views when the result arrives after the activity has dropped below
    // STARTED.
    if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
        ALog.getInstance().d(
            "[VPN]/NetworkDiagnosisAct", "<fetchIpInfoAndUpdate> lifecycle not STARTED on Main, skip UI update"
        )
        return
    }
    // A null ipInfo or a null field shows "--", so a failed lookup displays "--" for both values.
    val primaryIp = if (ipInfo?.ip != null) ipInfo.ip else "--"
    val isp = if (ipInfo?.isp != null) ipInfo.isp else "--"
    updateNetworkInfoUI(primaryIp, isp)
}
