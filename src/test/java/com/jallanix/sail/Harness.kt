package com.jallanix.sail

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import android.widget.Toast
import androidx.startup.InitializationProvider
import com.jallanix.sail.apmanager.AccessStrategyStatus
import com.jallanix.sail.bg.BoxService
import com.jallanix.sail.ui.MainActivity
import com.jallanix.sail.ui.StartupActivity
import com.jallanix.sail.ui.main.HomeFragment
import com.jallanix.sail.database.ProfileDatabase
import com.jallanix.sail.utils.NetworkMonitor
import com.jallanix.sail.utils.storage.MemoryCache
import com.jallanix.sail.utils.storage.StorageAdapter
import com.jallanix.sail.utils.storage.StorageManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import standin.Backend

/** Drives the app as Android would: launcher intent, started activities, the main looper. */
object Harness {

    val backend: Backend get() = Backend.start()

    val app: Application get() = RuntimeEnvironment.getApplication() as Application

    /**
     * The device's side of a process start (the application is created lazily): a device has an
     * ANDROID_ID, which Robolectric leaves unset; the app starts, and its manifest's content
     * provider (WorkManager's initialisation) runs, which Robolectric does not do by itself.
     */
    fun start(): Application {
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "5f1c2a9e0b7d4c3a")
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        // The user allowed location access when asked.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // What a new process and a fresh install clear, as the tests of a class share one JVM:
        // the service and scene mode of the previous test, and the databases.
        service?.destroy()
        service = null
        NetworkMonitor.stop(app)
        AccessStrategyStatus.sceneMode = 0
        StorageManager.database.clearAllTables()
        ProfileDatabase.instance.clearAllTables()
        MemoryCache.clear()
        return app
    }

    /** Runs the main looper, waiting for background work, until check holds. */
    fun <T> waitFor(what: String, timeoutMs: Long = 15_000, check: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val value = check()
            if (value != null && value != false) return value
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** The next activity the app started, created and resumed. */
    fun <T : Activity> follow(type: Class<T>): T {
        // Intents with no component open system screens (permission requests); the app's own
        // screens are followed.
        val intent = waitFor("start of ${type.simpleName}") {
            generateSequence { nextStarted() }.firstOrNull { it.component != null }
        }
        assertEquals(type.name, intent.component?.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Starts the app from its launcher intent. */
    fun launch(): StartupActivity {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(StartupActivity::class.java.name, launcher.component?.className)
        return Robolectric.buildActivity(StartupActivity::class.java, launcher).setup().get()
    }

    /** A signed-in start, through to the main screen with its strategies loaded. */
    fun mainScreen(): MainActivity {
        launch()
        val main = follow(MainActivity::class.java)
        waitFor("app ready") { GlobalData.mAppReady }
        return main
    }

    fun home(main: MainActivity) = main.supportFragmentManager.findFragmentByTag("home") as HomeFragment

    /** Stores a signed-in account whose token the stand-in issued, expiring in hours. */
    fun signedIn(account: String, hours: Long, duration: Long = 168): String {
        val expireAt = System.currentTimeMillis() + hours * 3600_000
        val token = backend.issueToken(account, expireAt)
        StorageAdapter.setValue("KEY_TOKEN", token)
        StorageAdapter.setValue("KEY_ACCOUNT", account)
        StorageAdapter.setValue("KEY_EXPIRE", java.time.Instant.ofEpochMilli(expireAt).toString())
        StorageAdapter.setValue("KEY_DURATION", duration)
        return token
    }

    /** Text of the newest toast (the app's CustomToast shows a TextView). */
    fun lastToast(): String? {
        val toast: Toast = ShadowToast.getLatestToast() ?: return null
        return (toast.view as? TextView)?.text?.toString() ?: ShadowToast.getTextOfLatestToast()
    }

    /** The Wi-Fi network the device is on. */
    fun wifi(ssid: String) {
        val wifi = app.getSystemService(WifiManager::class.java)
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID("\"$ssid\"")
        shadowOf(wifi).setConnectionInfo(info)
    }

    /** Delivers the commands the app sent to BoxService, as Android would, to one instance. */
    fun driveService() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val controller = service ?: Robolectric.buildService(BoxService::class.java, intent).create()
                .also { service = it }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
    }

    private var service: ServiceController<BoxService>? = null
    private var startId = 0

    fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
}
