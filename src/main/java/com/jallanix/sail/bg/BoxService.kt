/*
 * Runs the VPN core as a started service and keeps the core and its status in companion-object
 * state, which outlives any one service instance. A start command arriving while the status is
 * Stopped sets Starting and builds the core on an IO coroutine. A stop command, a revoke or
 * onDestroy closes the core and returns the status to Stopped. Every change goes through
 * setStatus, which calls each listener on the thread that made the change, so a listener that
 * needs the main thread must post there itself, as ServiceConnection does.
 */
package com.jallanix.sail.bg

import android.content.Intent
import android.net.VpnService
import android.widget.Toast
import com.jallanix.sail.Application
import com.jallanix.sail.constant.Status
import com.jallanix.sail.database.ProfileManager
import com.jallanix.sail.database.Settings
import com.jallanix.sail.ktx.CustomToast
import com.jallanix.sail.logger.ALog
import com.jallanix.sail.utils.encryption.ConfigFileManager
import io.nekohasekai.libbox.CoreService
import io.nekohasekai.libbox.Libbox
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * The VPN service: runs the proxy core on the selected profile's config. start() and stop() ask
 * Android to deliver the matching command; the status goes to every ServiceConnection.
 */
class BoxService : VpnService() {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so a later start command
     * can still launch in it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A stop is handled whatever the current status; any other intent, including a null one,
        // is treated as a start request.
        if (intent?.action == ACTION_STOP) {
            stopCore()
        } else if (status == Status.Stopped) {
            setStatus(Status.Starting)
            scope.launch { startCore() }
        }
        // START_NOT_STICKY: if the process is killed, Android does not recreate the service by
        // itself.
        return START_NOT_STICKY
    }

    private suspend fun startCore() {
        try {
            // runBlocking bridges the suspend profile read into the plain callback the core uses
            // to get its config.
            val core = Libbox.newService { runBlocking { readSelectedConfig() } }
            core.start()
            // running is set only after start() returns, so a core whose start throws is never
            // stored and stopCore finds nothing to close.
            running = core
            setStatus(Status.Started)
        } catch (e: Exception) {
            ALog.getInstance().e(TAG, "<startCore> failed: $e")
            setStatus(Status.Stopped)
            // startCore runs on Dispatchers.IO, but the toast has to be shown from the main
            // thread.
            withContext(Dispatchers.Main) {
                CustomToast.show(this@BoxService, "Start failed: ${e.message}", Toast.LENGTH_LONG, false)
            }
            stopSelf()
        }
    }

    /** The config of the profile Settings.selectProfileId names, read again on every reload. */
    private suspend fun readSelectedConfig(): String {
        val profile = ProfileManager.get(Settings.selectProfileId)
            ?: throw IllegalStateException("no profile selected")
        return ConfigFileManager.readConfig(this, profile.typed.path)
    }

    private fun stopCore() {
        // With no running core there is nothing to close, so the service only stops itself and the
        // status is left unchanged.
        val core = running ?: return stopSelf()
        setStatus(Status.Stopping)
        core.close()
        running = null
        setStatus(Status.Stopped)
        stopSelf()
    }

    /**
     * Android calls this when the VPN permission is taken away; it is handled like a stop command.
     */
    override fun onRevoke() {
        stopCore()
    }

    override fun onDestroy() {
        // Closes a core that is still running when the service is destroyed without a stop
        // command. Stopped is reported only if it is not already the status, so listeners get no
        // second Stopped.
        running?.close()
        running = null
        if (status != Status.Stopped) setStatus(Status.Stopped)
        super.onDestroy()
    }

    companion object {
        private const val TAG = "[VPN]/BoxService"
        private const val ACTION_STOP = "com.jallanix.sail.action.STOP"

        /**
         * Only the service's own methods set or clear this.
         */
        private var running: CoreService? = null
        /**
         * Copy-on-write, so ServiceConnection can add or remove a listener from any thread while
         * setStatus is iterating.
         */
        internal val listeners = CopyOnWriteArrayList<(Status) -> Unit>()

        /**
         * Volatile because the IO coroutine and the main thread both write it, and
         * ServiceConnection reads it from whatever thread calls connect.
         */
        @Volatile
        var status = Status.Stopped
            private set

        private fun setStatus(newStatus: Status) {
            status = newStatus
            ALog.getInstance().d(TAG, "<setStatus> $newStatus")
            listeners.forEach { it(newStatus) }
        }

        /**
         * start() and stop() both use startService with the application context, so a stop reaches
         * the running service through onStartCommand instead of creating a separate path.
         */
        fun start() {
            val app = Application.application
            app.startService(Intent(app, BoxService::class.java))
        }

        fun stop() {
            val app = Application.application
            app.startService(Intent(app, BoxService::class.java).setAction(ACTION_STOP))
        }
    }
}
