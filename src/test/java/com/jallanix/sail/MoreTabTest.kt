package com.jallanix.sail

import android.content.Intent
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jallanix.sail.strategymgr.AccessStrategyMgr
import com.jallanix.sail.ui.LoginActivity
import com.jallanix.sail.ui.main.MoreFragment
import com.jallanix.sail.utils.storage.StorageAdapter
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MoreTabTest {

    /**
     * The token issued in start(); logoutRevokesTheToken checks that the backend no longer accepts
     * it after sign-out.
     */
    private lateinit var token: String

    @Before
    fun start() {
        Harness.start()
        Harness.backend.reset()
        Harness.wifi("Corp-Office-SH")
        // With 160 hours, a launch keeps this same token (SignInTest.validTokenOpensMainScreen
        // asserts this), so the checks against it below stay meaningful.
        token = Harness.signedIn("heidi@example.com", hours = 160)
    }

    private fun more(): MoreFragment {
        val main = Harness.mainScreen()
        // Selecting the nav item is what adds the tab's fragment under the tag "more"; the cast
        // fails if no such fragment is there.
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_more
        return main.supportFragmentManager.findFragmentByTag("more") as MoreFragment
    }

    /**
     * Message of the newest dialog, or null when no dialog has been shown or it has no message
     * view.
     */
    private fun dialogText(): String? =
        ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tv_customdlg_message)?.text?.toString()

    /**
     * Derives the version name from the number digit by digit. For 1500 it gives 1500/1000=1,
     * 1500/100%10=5 and 1500/10%10=0, so "1.5.0"; 1400 gives "1.4.0". The minimum's name stays
     * "1.0.0" whatever min is.
     */
    private fun version(last: Int, min: Int) = Harness.backend.setVersionRecord(JSONObject()
        .put("lastVerNumber", last).put("lastVerName", "%d.%d.%d".format(last / 1000, last / 100 % 10, last / 10 % 10))
        .put("lastVerUrl", "https://app.example/pages/download.html")
        .put("minVerNumber", min).put("minVerName", "1.0.0"))

    @Test
    fun versionCheckOutcomes() {
        val more = more()
        assertEquals("1.4.0", more.binding.tvAppVersion.text.toString())
        assertEquals("heidi@example.com", more.binding.tvAccount.text.toString())

        // The same number as the shown 1.4.0, so the check reports the app as up to date.
        version(last = 1400, min = 1000)
        more.binding.btAppUpdate.performClick()
        Harness.waitFor("latest toast") { Harness.lastToast() == more.getString(R.string.last_app_version) }

        version(last = 1500, min = 1000)
        more.binding.btAppUpdate.performClick()
        // The expected message is the upgrade text for 1.5.0, followed by a space and the record's
        // download URL.
        val upgrade = more.getString(R.string.info_version_upgrade, "1.5.0") + " https://app.example/pages/download.html"
        Harness.waitFor("upgrade dialog") { dialogText() == upgrade }
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_customdlg_confirm).performClick()
        // Confirming the dialog starts an intent whose data is that download URL.
        assertEquals("https://app.example/pages/download.html", Harness.nextStarted()!!.data.toString())

        // A minimum above the installed 1.4.0 gives the too-old dialog; only the start of its
        // message is compared.
        version(last = 1500, min = 1500)
        more.binding.btAppUpdate.performClick()
        Harness.waitFor("too-old dialog") { dialogText()?.startsWith(more.getString(R.string.info_version_old, "1.4.0")) }

        // The update host now answers 503 to every request, so the check fails; only the start of
        // the failure toast is compared.
        Harness.backend.setServing("update-server.example", false)
        more.binding.btAppUpdate.performClick()
        Harness.waitFor("failure toast") { Harness.lastToast()?.startsWith(more.getString(R.string.err_app_version)) }
    }

    @Test
    fun manualUpdateShowsTheNewList() {
        val more = more()
        // Reads the same data file the backend loads, so the list served here is that file minus
        // one entry.
        val list = JSONArray(java.io.File(System.getProperty("standin.data"), "strategies.json").readText())
        // JSONArray.remove drops the fourth entry. The assertion below expects three left, so the
        // file holds four.
        list.remove(3)
        Harness.backend.setStrategies(list)
        more.binding.lyStrategyUpdate.performClick()
        Harness.waitFor("success toast") { Harness.lastToast() == more.getString(R.string.strategy_update_success) }
        assertEquals(3, AccessStrategyMgr.strategyList.size)
        // The last-update tip is filled in separately from the toast, hence its own wait.
        Harness.waitFor("last update time") { more.binding.tvTipsStrategyLasttime.text.startsWith("Strategies updated ") }
    }

    @Test
    fun manualUpdateWithRevokedTokenSignsOut() {
        val more = more()
        // Every token now gets 401, and the manual update answers that by leaving for the sign-in
        // screen.
        Harness.backend.revokeAll()
        more.binding.lyStrategyUpdate.performClick()
        Harness.follow(LoginActivity::class.java)
    }

    @Test
    fun privacyOpensInACustomTab() {
        val more = more()
        more.binding.lyPrivacy.performClick()
        val intent = Harness.nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://app.example/pages/privacy.html", intent.data.toString())
    }

    @Test
    fun logoutRevokesTheToken() {
        val more = more()
        more.binding.btnLogout.performClick()
        // No wait is needed here: the confirmation dialog is shown as soon as the button is
        // clicked.
        assertEquals(more.getString(R.string.tips_logout), dialogText())
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_customdlg_confirm).performClick()
        Harness.follow(LoginActivity::class.java)
        // Sign-out reaches the backend, which marks the token revoked. Locally, the stored token
        // is emptied and the selected profile id is set to -1.
        assertFalse(Harness.backend.isTokenValid(token))
        assertEquals("", StorageAdapter.getValue("KEY_TOKEN", ""))
        assertEquals(-1L, com.jallanix.sail.database.Settings.selectProfileId)
    }

    @Test
    fun logoutReplyAfterTheTabIsGoneStillSignsOut() {
        val more = more()
        more.binding.btnLogout.performClick()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_customdlg_confirm).performClick()
        // The screen goes before the backend answers.
        more.parentFragmentManager.beginTransaction().remove(more).commitNow()
        // Sign-in still opens and the token is still cleared, even though the fragment that sent
        // the request is gone.
        Harness.follow(LoginActivity::class.java)
        assertEquals("", StorageAdapter.getValue("KEY_TOKEN", ""))
    }
}
