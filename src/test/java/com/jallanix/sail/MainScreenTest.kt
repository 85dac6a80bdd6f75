/*
 * Checks the signed-in start of the main screen and the work that follows it, against the backend
 * under Robolectric. Each test resets shared state through Harness, signs in and joins an office
 * Wi-Fi before driving the app. The tests cover the loaded strategy list and its encrypted profile
 * files, tab switching, the update worker rewriting a changed profile, the network monitor's
 * reports as networks come and go, and the core log trim at its size limit. Profile contents are
 * compared with the files served from the directory in the standin.data property.
 */
package com.jallanix.sail

import android.view.View
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.jallanix.sail.database.ProfileManager
import com.jallanix.sail.database.Settings
import com.jallanix.sail.strategymgr.AccessStrategyMgr
import com.jallanix.sail.strategymgr.StrategyUpdateWork
import com.jallanix.sail.ui.main.MoreFragment
import com.jallanix.sail.ui.main.NetStatusFragment
import com.jallanix.sail.utils.NetworkMonitor
import com.jallanix.sail.utils.encryption.ConfigEncryptionManager
import com.jallanix.sail.utils.encryption.ConfigFileManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Before
    fun start() {
        Harness.start()
        Harness.backend.reset()
        Harness.signedIn("dave@example.com", hours = 160)
        // An office network the backend places in the mainland, as the default strategy is.
        Harness.wifi("Corp-Office-SH")
    }

    @Test
    fun startLoadsStrategiesAndProfiles() {
        val main = Harness.mainScreen()
        val home = Harness.home(main)
        val ids = AccessStrategyMgr.strategyList.map { it.strategyId }
        // The backend's four strategies, in its order.
        assertEquals(listOf("abroadOutOffice", "abroadInOffice", "mainLandOutOffice", "mainLandInOffice"), ids)
        // Auto, then the OutOffice strategies in reversed list order.
        val spinner = home.mSceneAdapter!!
        // Auto plus two OutOffice entries; reversing abroadOutOffice, mainLandOutOffice puts the
        // mainland strategy first, so index 1 reads "MainLand".
        assertEquals(3, spinner.count)
        assertEquals("MainLand", spinner.getItem(1))
        assertTrue(home.view!!.findViewById<View>(R.id.vpnSwitch).isEnabled)

        val profiles = runBlocking { ProfileManager.list() }
        // One profile per strategy, matched by name regardless of order.
        assertEquals(ids.sorted(), profiles.map { it.name }.sorted())
        for (profile in profiles) {
            val file = File(profile.typed.path)
            assertTrue(ConfigEncryptionManager.isAnyEncrypted(file.readBytes()))
            // The file on disk is encrypted, while readConfig returns text that must equal the
            // served file exactly.
            val config = runBlocking { ConfigFileManager.readConfig(main, profile.typed.path) }
            assertEquals(served(profile.name), config)
        }
        val selected = profiles.single { it.id == Settings.selectProfileId }
        // The profile selected at start is mainLandOutOffice.
        assertEquals("mainLandOutOffice", selected.name)
    }

    @Test
    fun bottomNavigationSwitchesTabs() {
        val main = Harness.mainScreen()
        val nav = main.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.nav_view)
        nav.selectedItemId = R.id.navigation_netstatus
        assertTrue(main.supportFragmentManager.findFragmentByTag("netstatus") is NetStatusFragment)
        // Switching tabs detaches home rather than removing it.
        assertTrue(main.supportFragmentManager.findFragmentByTag("home")!!.isDetached)
        nav.selectedItemId = R.id.navigation_more
        val more = main.supportFragmentManager.findFragmentByTag("more") as MoreFragment
        assertTrue(more.isVisible)
        // The More tab shows the signed-in account.
        assertEquals("dave@example.com", more.binding.tvAccount.text.toString())
    }

    @Test
    fun updateWorkerFetchesTheListAgain() {
        Harness.mainScreen()
        // Scheduled once the start-up load is done; WorkManager may be running it already.
        Harness.waitFor("periodic work scheduled") {
            // singleOrNull is null unless exactly one work item exists, which keeps waitFor
            // polling.
            WorkManager.getInstance(Harness.app).getWorkInfosForUniqueWork("strategyUpdate").get()
                .singleOrNull()?.state in setOf(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING)
        }

        // One strategy, abroadOutOffice, now pointing at the mainland profile's URL, so its
        // profile content must change.
        val changed = org.json.JSONArray().put(JSONObject()
            .put("strategyId", "abroadOutOffice")
            .put("subscribeUrl", "https://connect-api-prod.service.example/profiles/mainLandOutOffice.json")
            .put("regionId", "abroad").put("officeId", "OutOffice")
            .put("description", JSONObject().put("zh_cn", "海外").put("zh_us", "Abroad")))
        Harness.backend.setStrategies(changed)
        // A minute has passed since the start-up request.
        AccessStrategyMgr.lastUpdateTime = 0
        // doWork runs the worker directly on the test thread instead of waiting for WorkManager's
        // schedule.
        runBlocking { TestListenableWorkerBuilder<StrategyUpdateWork>(Harness.app).build().doWork() }
        Harness.waitFor("updated list") { AccessStrategyMgr.strategyList.size == 1 }
        // The changed profile file is rewritten.
        val abroad = runBlocking { ProfileManager.list() }.single { it.name == "abroadOutOffice" }
        Harness.waitFor("rewritten profile") {
            // Polled while the app may still be writing it.
            runCatching { runBlocking { ConfigFileManager.readConfig(Harness.app, abroad.typed.path) } }
                .getOrNull() == served("mainLandOutOffice")
        }
    }

    @Test
    fun networkMonitorReportsTheNetworkLeftAndStopsWithHome() {
        val main = Harness.mainScreen()
        // commitNow removes home at once, stopping its monitor before a new one starts.
        main.supportFragmentManager.beginTransaction().remove(Harness.home(main)).commitNow()
        // Home's monitor stopped with it, so a new one starts.
        val seen = mutableListOf<Int>()
        // start is expected to return 0 for this new monitor.
        assertEquals(0, NetworkMonitor.start(main) { seen += it })
        // The monitor's callback is found among the registered callbacks by its class name, an
        // inner class of NetworkMonitor.
        val callback = shadowOf(Application.connectivity).networkCallbacks
            .single { it.javaClass.name.startsWith(NetworkMonitor::class.java.name + "$") }
        val cellular = ShadowNetwork.newInstance(201)
        val wifi = ShadowNetwork.newInstance(202)
        // Both networks come up, then cellular is lost while Wi-Fi remains, so the last report is
        // CONNECTED_WIFI; losing Wi-Fi as well reports DISCONNECTED.
        callback.onAvailable(cellular)
        callback.onAvailable(wifi)
        callback.onLost(cellular)
        assertEquals(NetworkMonitor.CONNECTED_WIFI, seen.last())
        callback.onLost(wifi)
        assertEquals(NetworkMonitor.DISCONNECTED, seen.last())
        NetworkMonitor.stop(main)
    }

    @Test
    fun logTrimThatCannotCutLeavesNoTempFile() {
        // A strategy's core log at the size limit, with no line break to cut at.
        val dir = Harness.app.getExternalFilesDir(null)!!
        val log = File(dir, "mainLandOutOffice.log")
        // Extends the file to 400 MiB without writing any line break.
        java.io.RandomAccessFile(log, "rw").use { it.setLength(400L * 1024 * 1024) }
        try {
            Harness.mainScreen()
            // The trim leaves the full length in place and no file starting with temp_log in the
            // directory.
            assertEquals(400L * 1024 * 1024, log.length())
            assertEquals(emptyList<String>(), dir.list()!!.filter { it.startsWith("temp_log") })
        } finally {
            // Removed whether or not the assertions pass.
            log.delete()
        }
    }

    /**
     * Reads the profile JSON served from the data directory named by the standin.data system
     * property.
     */
    private fun served(name: String) = File(System.getProperty("standin.data"), "profiles/$name.json").readText()
}
