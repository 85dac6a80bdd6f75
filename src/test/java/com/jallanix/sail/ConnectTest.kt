package com.jallanix.sail

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jallanix.sail.apmanager.AccessStrategyStatus
import com.jallanix.sail.benchmark.BenchmarkMgr
import com.jallanix.sail.constant.Status
import com.jallanix.sail.database.ProfileManager
import com.jallanix.sail.database.Settings
import com.jallanix.sail.strategymgr.AccessStrategyMgr
import com.jallanix.sail.ui.LoginActivity
import com.jallanix.sail.ui.MainActivity
import com.jallanix.sail.ui.ShortcutActivity
import com.jallanix.sail.ui.widget.IOSSwitchView
import com.jallanix.sail.utils.ServerReqMgr
import io.nekohasekai.libbox.Libbox
import java.io.File
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ConnectTest {

    @Before
    fun start() {
        Harness.start()
        Harness.backend.reset()
        Harness.signedIn("erin@example.com", hours = 160)
    }

    private fun served(name: String) = File(System.getProperty("standin.data"), "profiles/$name.json").readText()

    private fun status(main: MainActivity, expected: Status) {
        Harness.waitFor("status $expected") {
            Harness.driveService()
            main.serviceStatus.value == expected
        }
    }

    /** Taps the switch; a second tap on it within a second is ignored by design. */
    private fun tap(main: MainActivity) {
        Thread.sleep(1100)
        Harness.home(main).requireView().findViewById<View>(R.id.vpnSwitch).performClick()
    }

    private fun connected(): MainActivity {
        Harness.wifi("Corp-Office-SH")
        return connect(Harness.mainScreen())
    }

    private fun connect(main: MainActivity): MainActivity {
        tap(main)
        // Android asks the user to allow the VPN once; the user agrees.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivity, Activity.RESULT_OK, null)
        ShadowVpnService.setPrepareResult(null)
        status(main, Status.Started)
        return main
    }

    @Test
    fun switchConnectsAndDisconnects() {
        val main = connected()
        assertEquals(served("mainLandOutOffice"), Libbox.runningService()!!.config)
        val tip = Harness.home(main).requireView().findViewById<TextView>(R.id.tv_connect_tip)
        assertEquals(main.getString(R.string.tip_click_to_disconnect), tip.text.toString())
        Harness.waitFor("core log lines") { AccessStrategyStatus.mKnlLogList.any { "core started" in it } }

        tap(main)
        status(main, Status.Stopped)
        assertNull(Libbox.runningService())
        assertEquals(main.getString(R.string.tip_click_to_connect), tip.text.toString())
    }

    @Test
    fun netStatusMeasuresAgainAfterAConnect() {
        Harness.wifi("Corp-Office-SH")
        val main = Harness.mainScreen()
        val nav = main.findViewById<BottomNavigationView>(R.id.nav_view)
        fun measured(): Long {
            nav.selectedItemId = R.id.navigation_netstatus
            Harness.waitFor("speed checks") { BenchmarkMgr.getLastBenchTimestamp() > 0 && !BenchmarkMgr.hasBenchOngoing() }
            return BenchmarkMgr.getLastBenchTimestamp()
        }
        val before = measured()
        nav.selectedItemId = R.id.navigation_home
        connect(main)
        // The connect reset the last run, so the tab's new view measures again, through the core.
        assertTrue(measured() > before)
        assertTrue(ShadowLog.getLogsForTag("[VPN]/HttpBench").any { "<doBenchReqToServerWithVpn> done" in it.msg })
        val gmail = main.supportFragmentManager.findFragmentByTag("netstatus")!!.requireView()
            .findViewById<TextView>(R.id.tv_gmail_time)
        assertEquals("${BenchmarkMgr.getBenchTime(0)} ms", gmail.text.toString())

        nav.selectedItemId = R.id.navigation_home
        val home = Harness.home(main).requireView()
        assertTrue(home.findViewById<IOSSwitchView>(R.id.vpnSwitch).isChecked)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.spin_scene).visibility)
    }

    @Test
    fun startWithoutAProfileStopsAndSaysWhy() {
        Harness.wifi("Corp-Office-SH")
        val main = Harness.mainScreen()
        ShadowVpnService.setPrepareResult(null)
        Settings.selectProfileId = -1
        tap(main)
        Harness.waitFor("failure toast") {
            Harness.driveService()
            Harness.lastToast()?.contains("no profile selected")
        }
        assertEquals(Status.Stopped, main.serviceStatus.value)
        assertNull(Libbox.runningService())
    }

    @Test
    fun choosingAbroadRestartsWithItsProfile() {
        val main = connected()
        Harness.home(main).requireView().findViewById<Spinner>(R.id.spin_scene).setSelection(2)
        status(main, Status.Stopped)
        // The restart follows half a second after the stop.
        shadowOf(main.mainLooper).idleFor(Duration.ofMillis(600))
        status(main, Status.Started)
        assertEquals(served("abroadOutOffice"), Libbox.runningService()!!.config)
    }

    @Test
    fun failedSceneRequestKeepsItsBodyOutOfTheLog() {
        // The network presents a certificate the device does not trust, so the request fails.
        val untrusted = SSLContext.getInstance("TLS").apply {
            init(null, arrayOf<TrustManager>(object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) =
                    throw CertificateException("untrusted")
                override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            }), null)
        }
        val trusted = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(untrusted.socketFactory)
        var code = 0
        try {
            ServerReqMgr.reqSceneInfo("Corp-Office-HK", "22.3", "114.2") { err, _, _, _, _ -> code = err }
            Harness.waitFor("scene request failure") { code != 0 }
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted)
        }
        assertEquals(-30005, code)
        assertTrue(ShadowLog.getLogs().none { "Corp-Office-HK" in it.msg })
    }

    @Test
    fun autoSceneSwitchesToTheRegionTheBackendNames() {
        Harness.wifi("Corp-Office-SG")
        Harness.mainScreen()
        Harness.waitFor("abroad strategy") { AccessStrategyStatus.getStrategy()?.regionId == "abroad" }
        val abroad = runBlocking { ProfileManager.list() }.single { it.name == "abroadOutOffice" }
        assertEquals(abroad.id, Settings.selectProfileId)
    }

    @Test
    fun refusedTokenDuringSceneCheckSignsOut() {
        Harness.backend.revokeAll()
        Harness.mainScreen()
        Harness.follow(LoginActivity::class.java)
        assertEquals("", com.jallanix.sail.utils.storage.StorageAdapter.getValue("KEY_TOKEN", ""))
    }

    @Test
    fun changedProfileReloadsTheRunningCore() {
        val main = connected()
        // The mainland strategy now subscribes to another profile.
        val list = JSONArray(File(System.getProperty("standin.data"), "strategies.json").readText())
        for (i in 0 until list.length()) {
            val strategy = list.getJSONObject(i)
            if (strategy.getString("strategyId") == "mainLandOutOffice") {
                strategy.put("subscribeUrl", "https://connect-api-prod.service.example/profiles/mainLandInOffice.json")
            }
        }
        Harness.backend.setStrategies(list)
        AccessStrategyMgr.updateStrategies(forceUpdate = true)
        Harness.waitFor("reloaded core") { Libbox.runningService()?.config == served("mainLandInOffice") }
        assertEquals(Status.Started, main.serviceStatus.value)
    }

    @Test
    fun shortcutIsOfferedAndToggles() {
        val main = Harness.mainScreen()
        val create = Robolectric.buildActivity(ShortcutActivity::class.java, Intent(Intent.ACTION_CREATE_SHORTCUT)).setup()
        val result = shadowOf(create.get()).resultIntent
        assertEquals(main.getString(R.string.quick_toggle), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME))

        Robolectric.buildActivity(ShortcutActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        status(main, Status.Started)
        Robolectric.buildActivity(ShortcutActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        status(main, Status.Stopped)
    }
}
