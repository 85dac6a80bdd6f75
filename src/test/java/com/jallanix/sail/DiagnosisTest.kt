/*
 * Runs the network diagnosis screen end to end against the backend under Robolectric, with
 * ShadowDnsResolver installed as a shadow. Setup clears the cached diagnosis config, signs in, and
 * makes a validated Wi-Fi network the active one, with phone-state access granted. Tests open the
 * screen from the Net status tab, read its result rows by walking the view tree, and wait until
 * the refresh icon is enabled again and every expected item has a value. Expected results come
 * from the config the backend serves, or from the bundled asset when that download is refused.
 */
package com.jallanix.sail

import android.Manifest
import android.content.ClipboardManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jallanix.sail.ui.diagnosis.DiagnosisConfigLoader
import com.jallanix.sail.ui.diagnosis.NetworkDiagnosisActivity
import java.net.InetAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDnsResolver::class])
class DiagnosisTest {

    @Before
    fun start() {
        Harness.start()
        // A new process starts with no config in memory.
        DiagnosisConfigLoader.clearCache()
        Harness.backend.reset()
        Harness.signedIn("frank@example.com", hours = 160)
        Harness.wifi("Corp-Office-SH")
        // That Wi-Fi network is the active one, and validated.
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Binds the capabilities to the connectivity manager's current active network, so code
        // that asks about the active network sees a validated Wi-Fi connection.
        shadowOf(Application.connectivity).setNetworkCapabilities(Application.connectivity.activeNetwork, wifi)
        // The user allows the phone-state access the screen asks for.
        shadowOf(Harness.app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
    }

    /** The diagnosis screen, opened from the Net status tab's card. */
    private fun diagnosis(): NetworkDiagnosisActivity {
        // mainScreen waits for the app to be ready before the tab is switched.
        val main = Harness.mainScreen()
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_netstatus
        main.findViewById<View>(R.id.card_network_diagnosis).performClick()
        return Harness.follow(NetworkDiagnosisActivity::class.java)
    }

    /** Each row the screen shows: label to value, the latency cut off. */
    private fun rows(screen: NetworkDiagnosisActivity): Map<String, String> {
        // Any horizontal LinearLayout is one row, its first child the label and its last the
        // value; other groups are searched recursively and plain views give nothing. Only the last
        // " (" is cut, so "Not found (HTTP 404) (35 ms)" becomes "Not found (HTTP 404)", while a
        // value with no latency suffix would lose its own last bracketed part.
        fun rowsOf(view: View): List<Pair<String, String>> = when {
            view is LinearLayout && view.orientation == LinearLayout.HORIZONTAL -> listOf(
                (view.getChildAt(0) as TextView).text.toString() to
                    (view.getChildAt(view.childCount - 1) as TextView).text.toString().substringBeforeLast(" ("))
            view is ViewGroup -> (0 until view.childCount).flatMap { rowsOf(view.getChildAt(it)) }
            else -> emptyList()
        }
        // When two rows share a label, toMap keeps the later one.
        return rowsOf(screen.findViewById(R.id.ll_diagnosis_container)).toMap()
    }

    /** Waits for the run to end with every item given a result, and the IP and ISP shown. */
    private fun finished(screen: NetworkDiagnosisActivity, items: Set<String>): Map<String, String> =
        Harness.waitFor("diagnosis results", timeoutMs = 40_000) {
            rows(screen).takeIf { rows ->
                screen.findViewById<View>(R.id.iv_refresh).isEnabled && rows["ISP"] != "--" &&
                    items.all { (rows[it] ?: "--") != "--" }
            }
        }

    /** The stand-in's address, as the hosts file gives it. */
    private val standIn = InetAddress.getByName("download.example").hostAddress

    /** The stand-in's config: each looked-up host, host and API, and what its check finds. */
    private val served = listOf("connect-api-prod.service.example", "download.example", "update-server.example")
        .associate { "$it (System DNS)" to "Resolved: $standIn" } + mapOf(
        "Backend HTTPS" to "HTTP 200",
        "Config server HTTPS" to "HTTP 200",
        "Missing page" to "Not found (HTTP 404)",
        "Lab HTTPS (unverified)" to "HTTP 200",
        "Backend TCP" to "TCP connected",
        "Closed port" to "TCP failed: Connection refused",
        "Backend status" to "API OK",
        "Update server" to "API OK",
    )

    @Test
    fun diagnosisChecksTheDownloadedConfigAndCopiesTheReport() {
        val screen = diagnosis()
        val rows = finished(screen, served.keys)
        assertEquals(served, rows.filterKeys { it in served })
        // The address the stand-in sees this machine call from.
        val caller = Socket(standIn, 443).use { it.localAddress.hostAddress }
        assertEquals("Connected", rows["Status"])
        assertEquals("WiFi", rows["Interface Type"])
        // The IP row must match the local address of a socket opened to the backend on port 443.
        assertEquals(caller, rows["IP"])
        assertEquals("Loopback ISP", rows["ISP"])

        screen.findViewById<View>(R.id.btn_copy_result).performClick()
        assertEquals(screen.getString(R.string.network_diagnosis_result_copied), Harness.lastToast())
        // The copied report is read back from the clipboard's first item.
        val clip = screen.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.contains("IP: $caller\nISP: Loopback ISP\n"))
        // Each line is split at its first ": ", so a result such as "TCP failed: Connection
        // refused" stays whole under the label "Closed port".
        val lines = clip.lines().filter { ": " in it }.associate { it.substringBefore(": ") to it.substringAfter(": ") }
        // startsWith allows more text after the expected result on a copied line.
        for ((item, result) in served) assertTrue(clip, lines[item]!!.startsWith(result))
        // Every item copied has its result.
        assertFalse(clip, lines.values.any { it == "--" })
    }

    @Test
    fun refreshRunsTheChecksAgain() {
        val screen = diagnosis()
        finished(screen, served.keys)
        // The update server stops serving before the refresh, so the second run's result for it
        // differs from the first.
        Harness.backend.setServing("update-server.example", false)
        val refresh = screen.findViewById<View>(R.id.iv_refresh)
        refresh.performClick()
        // While the new run goes on the icon is disabled and nothing is copied.
        assertFalse(refresh.isEnabled)
        screen.findViewById<View>(R.id.btn_copy_result).performClick()
        assertEquals(screen.getString(R.string.network_diagnosis_testing), Harness.lastToast())

        // finished waits until the icon is enabled again, so these rows come from the second run.
        val rows = finished(screen, served.keys)
        assertEquals("API failed: HTTP 503 Service Unavailable", rows["Update server"])
    }

    @Test
    fun loadAfterACancelledLoadDownloadsTheConfig() {
        // The first caller's scope closed before its download began.
        val closed = CoroutineScope(Job().apply { cancel() })
        // The load with the cancelled scope gives a config without "Missing page"; the test then
        // requires that this attempt does not keep the next load from downloading.
        val first = runBlocking { DiagnosisConfigLoader.loadConfig(Harness.app, coroutineScope = closed) }
        assertFalse(first.contains("Missing page"))
        // A live IO scope lets this call download, and the downloaded config holds "Missing page".
        val next = runBlocking { DiagnosisConfigLoader.loadConfig(Harness.app, coroutineScope = CoroutineScope(Dispatchers.IO)) }
        assertTrue(next.contains("Missing page"))
    }

    @Test
    fun refusedDownloadRunsFromTheBundledAsset() {
        // With download.example refused, the screen must run the items of the bundled asset.
        Harness.backend.setServing("download.example", false)
        val screen = diagnosis()
        val bundled = mapOf(
            "connect-api-prod.service.example (System DNS)" to "Resolved: $standIn",
            "Backend" to "TCP connected",
            "Backend API" to "API OK",
        )
        val rows = finished(screen, bundled.keys)
        assertEquals(bundled, rows.filterKeys { it in bundled })
        // An item found only in the downloaded config must not appear.
        assertFalse(rows.containsKey("Closed port"))
    }
}
