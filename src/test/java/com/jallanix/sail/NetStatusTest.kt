/*
 * Robolectric tests of the network-status tab and of the feedback form it opens. Each test starts
 * from a reset backend and an office Wi-Fi name, signs an account in, and shows the tab by
 * selecting its nav item; the fragment is then found by its "netstatus" tag. Speed-check results
 * are awaited through BenchmarkMgr and feedback through the records the backend keeps. Sign-out is
 * checked as the token expiry toast followed by the sign-in screen.
 */
package com.jallanix.sail

import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jallanix.sail.benchmark.BenchmarkMgr
import com.jallanix.sail.ui.FeedbackActivity
import com.jallanix.sail.ui.LoginActivity
import com.jallanix.sail.ui.MainActivity
import com.jallanix.sail.utils.storage.StorageAdapter
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NetStatusTest {

    private val account = "frank@example.com"

    @Before
    fun start() {
        Harness.start()
        Harness.backend.reset()
        Harness.wifi("Corp-Office-SH")
    }

    private fun netStatus(main: MainActivity): View {
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_netstatus
        // The !! and requireView both throw if the tab was not shown, so selecting the nav item
        // must come first.
        return main.supportFragmentManager.findFragmentByTag("netstatus")!!.requireView()
    }

    @Test
    fun speedChecksShowEachSiteTime() {
        Harness.signedIn(account, hours = 160)
        val view = netStatus(Harness.mainScreen())
        // Listed in the order of BenchmarkMgr's indexes: withIndex below pairs positions 0 to 7
        // with the bench times.
        val times = listOf(R.id.tv_gmail_time, R.id.tv_chatgpt_time, R.id.tv_claude_code_time, R.id.tv_manus_time,
            R.id.tv_baidu_time, R.id.tv_innersys_time, R.id.tv_kn_workspace_time, R.id.tv_kn_chat_time)
        // Waits until no check is running and all eight indexes hold a time other than -2.
        Harness.waitFor("speed checks") { !BenchmarkMgr.hasBenchOngoing() && (0 until 8).all { BenchmarkMgr.getBenchTime(it) != -2L } }
        for ((index, id) in times.withIndex()) {
            // Every row except the intranet one shows its measured time as "<n> ms", for example
            // "42 ms" for a time of 42.
            val text = view.findViewById<TextView>(id).text.toString()
            // The intranet health check answers 503, which only a 200 passes.
            if (id == R.id.tv_innersys_time) assertEquals(view.context.getString(R.string.netstatus_disconnected), text)
            else assertEquals("${BenchmarkMgr.getBenchTime(index)} ms", text)
        }
    }

    @Test
    fun teamAccountsSeeFewerSites() {
        // An account on the team domain has the ChatGPT card hidden while the Gmail card stays
        // visible.
        Harness.signedIn("grace@teamdomain.example", hours = 160)
        val view = netStatus(Harness.mainScreen())
        assertEquals(View.GONE, view.findViewById<View>(R.id.card_chatgpt).visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.card_gmail).visibility)
    }

    private fun feedback(): FeedbackActivity {
        val main = Harness.mainScreen()
        // The feedback card on the tab starts FeedbackActivity; follow returns that started
        // activity.
        netStatus(main).findViewById<View>(R.id.card_feedback).performClick()
        return Harness.follow(FeedbackActivity::class.java)
    }

    @Test
    fun feedbackReachesTheBackend() {
        Harness.signedIn(account, hours = 160)
        val form = feedback()
        // Picking site cards 1 and 2 yields "google; baidu; ": each chosen site's name followed by
        // "; ", in card order.
        form.binding.cardSite1.performClick()
        form.binding.cardSite2.performClick()
        form.binding.etIssueDetails.setText("pages load slowly")
        assertTrue(form.binding.btnSubmit.isEnabled)
        form.binding.btnSubmit.performClick()

        // The backend stores the request's fields together with the account of the bearer token,
        // so the account check below shows the request carried this user's token.
        val sent = Harness.waitFor("stored feedback") { Harness.backend.feedbacks().firstOrNull() }
        assertEquals("google; baidu; ", sent.getString("invalidWebDesc"))
        // Comparing only the end leaves room for any text the app may put before the typed
        // details.
        assertTrue(sent.getString("issueDescription").endsWith("pages load slowly"))
        // The backend keeps the request's acceeStrategy field under the key strategy.
        assertEquals("mainLandOutOffice", sent.getString("strategy"))
        assertEquals(account, sent.getString("account"))
        Harness.waitFor("success toast") { Harness.lastToast() == form.getString(R.string.tips_feedback_success) }
        // A successful send empties the details field.
        assertEquals("", form.binding.etIssueDetails.text.toString())
    }

    @Test
    fun otherWebsiteNeedsItsAddress() {
        Harness.signedIn(account, hours = 160)
        val form = feedback()
        // Submitting with card 5 chosen and no website typed in toasts a prompt for one, and the
        // backend receives nothing.
        form.binding.cardSite5.performClick()
        form.binding.btnSubmit.performClick()
        assertEquals(form.getString(R.string.feedback_hint_website), Harness.lastToast())
        assertTrue(Harness.backend.feedbacks().isEmpty())
    }

    @Test
    fun revokedTokenSignsOut() {
        Harness.signedIn(account, hours = 160)
        val form = feedback()
        // Revoked after the form opened, so only the submit meets a 401.
        Harness.backend.revokeAll()
        form.binding.etIssueDetails.setText("no connection")
        form.binding.btnSubmit.performClick()
        Harness.waitFor("expiry toast") { Harness.lastToast() == form.getString(R.string.tips_token_expired) }
        // Advances the main looper by 1.5 seconds so that the move to sign-in, which comes after
        // the toast, can run.
        shadowOf(form.mainLooper).idleFor(Duration.ofMillis(1500))
        Harness.follow(LoginActivity::class.java)
        assertEquals("", StorageAdapter.getValue("KEY_TOKEN", ""))
    }
}
