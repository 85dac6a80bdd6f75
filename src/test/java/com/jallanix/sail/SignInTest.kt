/*
 * Robolectric tests of signing in with a verify code and of what a launch does with a stored
 * token. Each test starts from a reset backend. Sign-in tests launch the app, follow it to
 * LoginActivity and request a code, then read that code back from the backend, which records the
 * newest code per account. Token tests store a session with Harness.signedIn before launching.
 * They check which screen opens and whether the stored token was replaced by a refreshed one that
 * the backend still accepts.
 */
package com.jallanix.sail

import android.os.Looper
import com.jallanix.sail.ui.LoginActivity
import com.jallanix.sail.ui.MainActivity
import com.jallanix.sail.ui.StartupActivity
import com.jallanix.sail.utils.HttpTransport
import com.jallanix.sail.utils.ServerReqMgr
import com.jallanix.sail.utils.storage.StorageAdapter
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    private val account = "carol@example.com"

    @Before
    fun start() {
        Harness.start()
        Harness.backend.reset()
    }

    private fun signInScreen(): LoginActivity {
        Harness.launch()
        return Harness.follow(LoginActivity::class.java)
    }

    private fun sendCode(login: LoginActivity): String {
        login.binding.etAccount.setText(account)
        login.binding.tvSend.performClick()
        // The backend keeps the newest code per account until a login uses it; this wait ends once
        // one has been issued.
        val code = Harness.waitFor("verify code") { Harness.backend.lastCodeFor(account) }
        Harness.waitFor("send-code toast") { Harness.lastToast() == login.getString(R.string.verify_code_success) }
        return code
    }

    @Test
    fun signInWithIssuedCodeOpensMainScreen() {
        val login = signInScreen()
        val code = sendCode(login)
        // Right after sending, the button counts down starting from 30.
        assertEquals(login.getString(R.string.login_send_countdown, "30"), login.binding.tvSend.text.toString())
        login.binding.etVerifyCode.setText(code)
        login.binding.btnLogin.performClick()
        Harness.follow(MainActivity::class.java)
        assertEquals(account, StorageAdapter.getValue("KEY_ACCOUNT", ""))
        assertTrue(Harness.backend.isTokenValid(StorageAdapter.getValue("KEY_TOKEN", "")))
        assertTrue(StorageAdapter.getValue("KEY_DURATION", 0L) > 0)
    }

    @Test
    fun wrongCodeShowsLoginFail() {
        val login = signInScreen()
        val code = sendCode(login)
        // Any code other than the issued one: 111111 when the issued code happens to be 000000,
        // and 000000 otherwise.
        login.binding.etVerifyCode.setText(if (code == "000000") "111111" else "000000")
        login.binding.btnLogin.performClick()
        Harness.waitFor("login_fail toast") { Harness.lastToast() == login.getString(R.string.login_fail) }
        // A refused login stores no token.
        assertEquals("", StorageAdapter.getValue("KEY_TOKEN", ""))
    }

    @Test
    fun unreachableBackendShowsTheMappedError() {
        val login = signInScreen()
        // Every call to the API host now gets 503.
        Harness.backend.setServing("connect-api-prod.service.example", false)
        login.binding.etAccount.setText(account)
        login.binding.tvSend.performClick()
        // A non-200 answer is transport code -30007, which ErrorHandler maps to its message.
        Harness.waitFor("mapped error toast") { Harness.lastToast()?.startsWith(login.getString(R.string.err_http_resp_code)) }
        // After the failure, the send button shows its normal label again instead of a countdown.
        assertEquals(login.getString(R.string.login_send), login.binding.tvSend.text.toString())
    }

    @Test
    fun emptyAccountAsksForOne() {
        val login = signInScreen()
        login.binding.tvSend.performClick()
        // No wait is needed here: the empty account is rejected with a toast straight away.
        assertEquals(login.getString(R.string.hint_input_account), Harness.lastToast())
    }

    @Test
    fun tokenPastHalfItsLifeIsRefreshedAtStart() {
        // 10 hours left on the token, against the 160 in validTokenOpensMainScreen, where the
        // token is kept unchanged.
        val old = Harness.signedIn(account, hours = 10)
        Harness.launch()
        Harness.follow(MainActivity::class.java)
        val token = StorageAdapter.getValue("KEY_TOKEN", "")
        assertNotEquals(old, token)
        assertTrue(Harness.backend.isTokenValid(token))
        // The refresh swaps tokens: the backend revokes the old one when it grants the new one.
        assertFalse(Harness.backend.isTokenValid(old))
    }

    @Test
    fun refreshReplyAfterTheStartScreenClosedOpensNothing() {
        val old = Harness.signedIn(account, hours = 10)
        val launcher = Harness.app.packageManager.getLaunchIntentForPackage(Harness.app.packageName)
        // The start screen is created and torn down at once, before its refresh reply can arrive.
        Robolectric.buildActivity(StartupActivity::class.java, launcher).setup().pause().stop().destroy()
        // The refresh that was sent still stores its token.
        Harness.waitFor("refreshed token") { StorageAdapter.getValue("KEY_TOKEN", "") != old }
        // Long enough for the reply to be handled and a jump it would post to come due.
        repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) }
        // No activity was started by the reply once its screen was gone.
        assertNull(Harness.nextStarted())
    }

    @Test
    fun refusedRefreshOpensSignIn() {
        Harness.signedIn(account, hours = 10)
        // The refresh at launch now meets a 401, and the app falls back to the sign-in screen.
        Harness.backend.revokeAll()
        Harness.launch()
        Harness.follow(LoginActivity::class.java)
    }

    @Test
    fun validTokenOpensMainScreen() {
        val token = Harness.signedIn(account, hours = 160)
        Harness.launch()
        Harness.follow(MainActivity::class.java)
        // With 160 hours left no refresh happens, so the stored token is unchanged.
        assertEquals(token, StorageAdapter.getValue("KEY_TOKEN", ""))
    }

    @Test
    fun requestsRefreshTheTokenInTheBackground() {
        val old = Harness.signedIn(account, hours = 10)
        // Ten hours have passed since the last check.
        HttpTransport.mTokenCheckTimestamp -= 11 * 3600
        var done = false
        // A later request is what sets off the background refresh; the callback only marks this
        // request as done.
        ServerReqMgr.reqDetectIpInfo { _, _, _, _, _ -> done = true }
        Harness.waitFor("detectIpInfo") { done }
        // The new token is stored apart from this request's reply, so a second wait returns it
        // once it differs from the old one.
        val token = Harness.waitFor("refreshed token") {
            StorageAdapter.getValue("KEY_TOKEN", "").takeIf { it != old }
        }
        assertTrue(Harness.backend.isTokenValid(token))
    }
}
