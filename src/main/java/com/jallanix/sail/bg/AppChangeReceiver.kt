package com.jallanix.sail.bg

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.jallanix.sail.logger.ALog

/** Notes each newly installed package in the app log (registered in Application.onCreate). */
class AppChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_PACKAGE_ADDED) {
            ALog.getInstance().d("[VPN]/AppChange", "<onReceive> package added: ${intent.data?.schemeSpecificPart}")
        }
    }
}
