/*
 * Exercises the debug screen's switches and buttons under Robolectric, each test starting from a
 * signed-in account and a newly built DebugActivity. Helpers tap a button and read the newest
 * toast, block on callback-style requests through Harness.waitFor while the main looper runs, and
 * repeat a forced strategy update until it is no longer rejected as already running. Each failure
 * switch is checked twice: turned on, the request fails; turned off, the backend's normal answer
 * comes back. Other tests follow the screens the debug buttons open and check the reports the
 * backend records.
 */
package com.jallanix.sail

import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.VpnService
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.jallanix.sail.strategymgr.AccessStrategy
import com.jallanix.sail.strategymgr.AccessStrategyMgr
import com.jallanix.sail.strategymgr.StrategyUpdateCallback
import com.jallanix.sail.ui.debug.DebugActivity
import com.jallanix.sail.ui.debug.ErrorTestActivity
import com.jallanix.sail.ui.debug.VPNScanActivity
import com.jallanix.sail.utils.DebugNetworkConfig
import com.jallanix.sail.utils.HTTPClient
import com.jallanix.sail.utils.ServerReqMgr
import com.jallanix.sail.utils.storage.StorageAdapter
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DebugScreensTest {

    /**
     * Rebuilt before every test by start, so no test sees another's screen state.
     */
    private lateinit var debug: DebugActivity

    @Before
    fun start() {
        // Clears the service, scene mode, databases and memory cache that the tests in this JVM
        // share, before the backend is reset and the account is stored.
        Harness.start()
        Harness.backend.reset()
        Harness.signedIn("dana@example.com", hours = 160)
        // A new process starts with every debug switch off.
        DebugNetworkConfig.forceStrategyListFailure = false
        DebugNetworkConfig.forceSceneInfoFailure = false
        DebugNetworkConfig.forceHttpFailureForConfig = false
        // Built last, after the account and switches are set; setup() takes it through create,
        // start and resume.
        debug = Robolectric.buildActivity(DebugActivity::class.java).setup().get()
    }

    /** Taps a debug button and returns the toast it showed. */
    private fun tap(id: Int): String? {
        // performClick runs the listener synchronously, so a toast shown directly is already
        // recorded; lastToast gives null only when no toast was ever shown, otherwise the newest
        // one, which may be older than this tap.
        debug.findViewById<View>(id).performClick()
        return Harness.lastToast()
    }

    /** Makes a request whose callback may come on another thread and waits for its answer. */
    private fun <T> answer(what: String, request: ((T) -> Unit) -> Unit): T {
        // An AtomicReference because the callback may set it on a background thread while waitFor
        // polls on the test thread; waitFor keeps looping while it is null, so the callback must
        // deliver a non-null value.
        val result = AtomicReference<T>()
        request { result.set(it) }
        return Harness.waitFor(what) { result.get() }
    }

    /** A forced strategy update as (code, strategy count). */
    private fun forcedUpdate(): Pair<Int, Int> = Harness.waitFor("strategy update") {
        // The outer waitFor repeats this block: a code of -10004 becomes null through takeIf, so
        // the next poll issues another forced update, while success or any other code ends the
        // loop. Success maps to (0, list size) and an error to (code, 0), so a list of four
        // strategies gives 0 to 4.
        answer<Pair<Int, Int>>("update answer") { done ->
            AccessStrategyMgr.updateStrategies(object : StrategyUpdateCallback {
                override fun onSuccess(strategyList: List<AccessStrategy>) = done(0 to strategyList.size)
                override fun onError(code: Int, message: String) = done(code to 0)
            }, forceUpdate = true)
        }.takeIf { it.first != -10004 } // another update was running: ask again
    }

    /**
     * Only rows attached as RecyclerView children are returned, not every adapter item.
     */
    private fun rows(list: RecyclerView): List<View> = (0 until list.childCount).map { list.getChildAt(it) }

    @Test
    fun strategyListSwitchFallsBackToTheCachedListUntilFlippedBack() {
        // One stored strategy, placed before the main screen loads, lets the test tell the cached
        // list from the four the backend serves.
        val profile = "https://connect-api-prod.service.example/profiles/mainLandOutOffice.json"
        StorageAdapter.strategyListStore(listOf(AccessStrategy("mainLandOutOffice", profile, "mainLand", "OutOffice", "中国大陆", "MainLand")))
        assertEquals("已开启：模拟策略列表接口失败（触发本地策略列表降级）", tap(R.id.testStrategyListFailureButton))
        // With the switch on, start-up ends with the single stored strategy.
        Harness.mainScreen()
        assertEquals(listOf("mainLandOutOffice"), AccessStrategyMgr.strategyList.map { it.strategyId })
        // A forced update with the switch still on returns -30005, with no strategies.
        assertEquals(-30005, forcedUpdate().first)

        assertEquals("已关闭：恢复策略列表正常请求", tap(R.id.testStrategyListFailureButton))
        // Switched off, the same forced update succeeds with the backend's four strategies.
        assertEquals(0 to 4, forcedUpdate())
    }

    @Test
    fun sceneInfoSwitchFailsTheRequestUntilFlippedBack() {
        // Each call makes a new scene-info request with the same fixed arguments and returns its
        // code and region.
        val scene = {
            answer<Pair<Int, String>>("scene info") { done ->
                ServerReqMgr.reqSceneInfo("Corp-Office-SG", "1.35", "103.82") { code, _, _, region, _ -> done(code to region) }
            }
        }
        assertEquals("已开启：模拟场景信息接口失败（验证手动选择策略逻辑）", tap(R.id.testSceneInfoFailureButton))
        // With the switch on the request returns -30005 and an empty region.
        assertEquals(-30005 to "", scene())
        assertEquals("已关闭：恢复场景信息接口正常请求", tap(R.id.testSceneInfoFailureButton))
        // Off again, the backend answers success with the region abroad.
        assertEquals(0 to "abroad", scene())
    }

    @Test
    fun configSwitchFailsProfileDownloadsUntilFlippedBack() {
        val url = "https://connect-api-prod.service.example/profiles/abroadOutOffice.json"
        // use closes each HTTPClient after its single download; with the switch on, getString
        // throws instead of returning.
        val download = { HTTPClient().use { it.getString(url) } }
        assertEquals("已开启：模拟配置下载网络异常（配置下载/更新相关 HTTP 请求将失败）", tap(R.id.testConfigFallbackButton))
        assertThrows(IOException::class.java) { download() }
        assertEquals("已关闭：恢复正常配置下载请求", tap(R.id.testConfigFallbackButton))
        // The expected body is read straight from the data directory named by the standin.data
        // system property.
        val served = File(System.getProperty("standin.data"), "profiles/abroadOutOffice.json").readText()
        assertEquals(served, download())
    }

    @Test
    fun sentryButtonsReportToSentry() {
        // The toasts of these first two taps are not checked; only the message button's is.
        tap(R.id.testSentryExceptionButton)
        tap(R.id.testSentryEventButton)
        assertEquals("已上报测试消息", tap(R.id.testSentryMessageButton))
        // Each report holds one of these prefixes followed by more text, so the loop waits until
        // some recorded envelope contains each prefix, in any order and possibly well after the
        // taps.
        for (text in listOf("测试异常上报 - ", "测试事件上报 - ", "测试消息上报 - ")) {
            Harness.waitFor("Sentry report \"$text\"") { Harness.backend.sentryEnvelopes().any { text in it } }
        }
    }

    @Test
    fun errorTestScreenShowsAndReportsEachKindOfError() {
        tap(R.id.testErrorButton)
        // follow builds the activity from the intent the error button started.
        val screen = Harness.follow(ErrorTestActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // Finds the attached row with that name text, throwing if none has it.
        val row = { name: String -> rows(list).first { it.findViewById<TextView>(R.id.testNameText).text == name } }
        // Reads the newest dialog on each call, so it returns whichever dialog showed last.
        val dialog = { ShadowDialog.getLatestDialog() as AlertDialog }

        // A retryable case outside the network and auth types: a dialog with OK.
        row("未知错误").findViewById<View>(R.id.testButton).performClick()
        assertEquals(screen.getString(android.R.string.ok), dialog().getButton(AlertDialog.BUTTON_POSITIVE).text)
        // A case that cannot be retried: a toast with the message and its hint.
        row("参数错误").findViewById<View>(R.id.testButton).performClick()
        // The toast text is the message, a blank line, then the hint.
        assertEquals("${screen.getString(R.string.err_invalid_param)}\n\n${screen.getString(R.string.err_invalid_param_hint)}", Harness.lastToast())
        // An HTTP 500: a server error that offers Retry, which shows the dialog again.
        screen.findViewById<View>(R.id.testHttp500Button).performClick()
        // Kept so that the dialog shown after Retry can be told apart from this one.
        val http = dialog()
        assertEquals("${screen.getString(R.string.err_http_resp_code)}\n${screen.getString(R.string.err_http_resp_code_hint)}",
            http.findViewById<TextView>(android.R.id.message)!!.text.toString())
        http.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Identity comparison detects the new dialog instance, and isShowing rules out one already
        // dismissed.
        Harness.waitFor("retry dialog") { ShadowDialog.getLatestDialog() !== http && ShadowDialog.getLatestDialog().isShowing }

        // Reports for both mock codes and the HTTP 500 must all reach the backend.
        for (text in listOf("Mock error code: -10001", "Mock error code: -10002", "HTTP 500: Mock HTTP 500 error")) {
            Harness.waitFor("Sentry report \"$text\"") { Harness.backend.sentryEnvelopes().any { text in it } }
        }
    }

    @Test
    fun vpnScanListsAnInstalledVpnApp() {
        // A native library directory for the installed package; the file's bytes include the
        // version text the row is expected to show.
        val libs = File(Harness.app.cacheDir, "tunnel-libs").apply { mkdirs() }
        File(libs, "libbox.so").writeBytes(byteArrayOf(0x7f, 'E'.code.toByte()) + "\u0000go1.22.5\u0000".toByteArray())
        // The package is installed in Robolectric's package manager together with a service that
        // declares the VpnService interface action.
        val pm = shadowOf(Harness.app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = "org.example.tunnel"
            applicationInfo = ApplicationInfo().apply {
                packageName = "org.example.tunnel"
                nonLocalizedLabel = "Example Tunnel"
                nativeLibraryDir = libs.path
            }
        })
        val service = ComponentName("org.example.tunnel", "org.example.tunnel.TunnelService")
        pm.addServiceIfNotPresent(service)
        pm.addIntentFilterForService(service, IntentFilter(VpnService.SERVICE_INTERFACE))

        tap(R.id.scanVPNButton)
        val screen = Harness.follow(VPNScanActivity::class.java)
        // The scan screen's list is the first child of the content view, as it has no id to look
        // it up by.
        val list = (screen.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0) as RecyclerView
        // The row appears only after the scan finishes in the background, so waitFor polls until
        // the package's row is attached.
        val row = Harness.waitFor("tunnel row") {
            rows(list).firstOrNull { it.findViewById<TextView>(R.id.packageName).text == "org.example.tunnel" }
        }
        val text = { id: Int -> row.findViewById<TextView>(id).text.toString() }
        // Expected: label, app type, core type, library path and the version found in the file.
        assertEquals(listOf("Example Tunnel", "User app", "sing-box", File(libs, "libbox.so").path, "go1.22.5"),
            listOf(R.id.appName, R.id.appTypeText, R.id.coreTypeText, R.id.corePathText, R.id.goVersionText).map(text))
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.goVersionLayout).visibility)
    }
}
