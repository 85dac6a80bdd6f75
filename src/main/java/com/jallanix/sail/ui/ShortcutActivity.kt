/*
 * Acts both as the launcher's setup screen for a "toggle" shortcut and as that shortcut's target.
 * A launch with ACTION_CREATE_SHORTCUT returns a shortcut intent that points back at this activity
 * and then finishes. Any other launch connects through ServiceConnection and waits for a status
 * callback. The callback stops the service if it is started or starts it if it is stopped, then
 * finishes; onDestroy disconnects.
 */
package com.jallanix.sail.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.ShortcutManager
import android.os.Build
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.jallanix.sail.R
import com.jallanix.sail.bg.BoxService
import com.jallanix.sail.bg.ServiceConnection
import com.jallanix.sail.constant.Status

class ShortcutActivity : Activity(), ServiceConnection.Callback {

    private val connection = ServiceConnection(this, this, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The shortcut intent uses ACTION_MAIN, so a tap on the shortcut takes the else branch
        // below.
        if (intent.action == Intent.ACTION_CREATE_SHORTCUT) {
            setResult(
                RESULT_OK,
                ShortcutManagerCompat.createShortcutResultIntent(
                    this,
                    ShortcutInfoCompat.Builder(this, "toggle")
                        .setIntent(
                            Intent(
                                this,
                                ShortcutActivity::class.java
                            ).setAction(Intent.ACTION_MAIN)
                        )
                        .setIcon(
                            IconCompat.createWithResource(
                                this,
                                R.mipmap.ic_launcher
                            )
                        )
                        .setShortLabel(getString(R.string.quick_toggle))
                        .build()
                )
            )
            finish()
        } else {
            connection.connect()
            // reportShortcutUsed exists only from API 25 (N_MR1); the id must match the "toggle"
            // id given to the builder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                ContextCompat.getSystemService(this, ShortcutManager::class.java)?.reportShortcutUsed("toggle")
            }
        }
    }

    override fun onServiceStatusChanged(status: Status) {
        // Any status other than Started or Stopped leaves the service alone, but the activity
        // still finishes after the first callback.
        when (status) {
            Status.Started -> BoxService.stop()
            Status.Stopped -> BoxService.start()
            else -> {}
        }
        finish()
    }

    override fun onDestroy() {
        // Disconnecting here covers every exit path, since both branches of onCreate end up
        // calling finish().
        connection.disconnect()
        super.onDestroy()
    }

}
