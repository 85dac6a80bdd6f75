/*
 * Runs a two-step sign-in screen. The user enters an account and asks the server for a
 * verification code, then sends the account and the code to log in. A Handler on the main looper
 * carries two kinds of message: one ticks the resend countdown, and the other finishes a
 * successful login, so both run on the UI thread. Text watchers enable the login button when both
 * fields hold text, and focus listeners redraw the field borders. On success, the token, expiry,
 * account and a session length in hours go to StorageAdapter, and then MainActivity replaces the
 * task.
 */
package com.jallanix.sail.ui

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.jallanix.sail.GlobalData
import com.jallanix.sail.R
import com.jallanix.sail.databinding.ActivityLoginBinding
import com.jallanix.sail.logger.ALog
import com.jallanix.sail.ui.shared.AbstractActivity
import com.jallanix.sail.utils.ErrorHandler
import com.jallanix.sail.utils.ServerReqMgr
import com.jallanix.sail.utils.storage.StorageAdapter

class LoginActivity : AbstractActivity<ActivityLoginBinding>() {
    private val TAG = "[VPN]/LoginAct"
    private val COLOR_BORDER = Color.argb(255,41,54,146)
    private val COLOR_BORDER_DARK = Color.argb(255,161,167,206)
    /**
     * While this is true, onButtonVerifyCode returns at once, so no second code request can start
     * during the cooldown.
     */
    private var mCountDowning:Boolean = false
    /**
     * Wall-clock start of the current countdown; onMsgCountDown measures the time left against it.
     */
    private var mVCodeSendTick:Long = 0
    /**
     * Resend cooldown in milliseconds, shown to the user in whole seconds (30000/1000 = 30).
     */
    private val MAX_COUNT_DOWN:Long = 30000
    private var mMsgHandler: Handler? =null;
    /**
     * Set just before reqLogin and cleared when its callback arrives, so repeated taps cannot
     * start a second login request.
     */
    private var mLoginOngoing = false
    private val MSGID_LOGIN_SUCCESS = 8193
    private val MSGID_COUNTDOWN_TIMER = 8195

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ALog.getInstance().d(TAG, "<onCreate>")
        // Bound to mainLooper, so timer ticks and messages posted from server callbacks are
        // handled where views may be touched.
        mMsgHandler = object : Handler(mainLooper){
            override fun handleMessage(msg: Message) {
                val msgId = msg.what
                if(msgId == MSGID_LOGIN_SUCCESS){
                    onMsgLoginSuccess(msg)
                }else if(msgId == MSGID_COUNTDOWN_TIMER){
                    onMsgCountDown(msg)
                }
            }
        }

        // Only the border highlight follows focus; the view argument is unused.
        binding.etAccount.setOnFocusChangeListener{ v, hasFocus ->
            focusLayout(binding.lyAccount,hasFocus)
        }
        binding.etVerifyCode.setOnFocusChangeListener{ v, hasFocus ->
            focusLayout(binding.lyVerifyCode,hasFocus)
        }

        binding.etAccount.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(
                text: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(
                text: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {

            }

            // The account is trimmed, so spaces alone keep the button disabled; the code field is
            // checked here without trimming.
            override fun afterTextChanged(text: Editable) {
                val account: String = text.toString()
                val accountEmpty = TextUtils.isEmpty(account.trim())
                val verifyCodeEmpty = TextUtils.isEmpty(binding.etVerifyCode.text.toString())
                binding.btnLogin.isEnabled = !(accountEmpty || verifyCodeEmpty)
            }
        })

        binding.etVerifyCode.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {

            }

            // Same rule as the account watcher, but here both fields are trimmed.
            override fun afterTextChanged(text: Editable) {
                var input: String = binding.etAccount.text.toString()
                var accountEmpty = TextUtils.isEmpty(input.trim())
                input = text.toString()
                var verifyCodeEmpty = TextUtils.isEmpty(input.trim())
                binding.btnLogin.isEnabled = !(accountEmpty || verifyCodeEmpty)
            }

        })

        binding.ivClear.setOnClickListener{
            onButtonClear()
        }

        binding.tvSend.setOnClickListener {
            onButtonVerifyCode()
        }

        binding.btnLogin.setOnClickListener{
            onButtonLogin()
        }

        // Sets the starting border state to match the focus requested below, because focus
        // listeners fire only on later changes.
        focusLayout(binding.lyAccount, true)
        focusLayout(binding.lyVerifyCode, false)

        binding.etAccount.requestFocus()
        // Starts disabled because both fields begin empty and the watchers run only after an edit.
        binding.btnLogin.isEnabled = false
    }

    override fun onDestroy() {
        super.onDestroy()
        ALog.getInstance().d(TAG, "<onDestroy>")
        // Drops pending countdown and login messages so that none is handled after the activity is
        // destroyed.
        if(mMsgHandler != null){
            mMsgHandler!!.removeMessages(MSGID_LOGIN_SUCCESS)
            mMsgHandler!!.removeMessages(MSGID_COUNTDOWN_TIMER)
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * The layout background must be a GradientDrawable or the cast throws; mutate() gives this
     * view its own drawable state, so changing the stroke does not alter other views that share
     * the background resource.
     */
    private fun focusLayout(layout: LinearLayout, focus:Boolean){
        val drawable = layout.background.mutate() as GradientDrawable
        if(focus){
            // Night mode is read from the application configuration and selects the lighter border
            // colour; the focused stroke is 2 px wide in both modes.
            if ((applicationContext.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                drawable.setStroke(2, COLOR_BORDER_DARK)
            }else {
                drawable.setStroke(2, COLOR_BORDER)
            }
        }else{
            // A zero-width transparent stroke removes the border from an unfocused field.
            drawable.setStroke(0,Color.TRANSPARENT)
        }
    }

    private fun onButtonClear(){
        binding.etAccount.setText("")
        binding.etAccount.requestFocus()
    }

    private fun onButtonVerifyCode(){
        // The account is checked for emptiness without trimming, unlike in the text watcher.
        if(mCountDowning) return

        val account = binding.etAccount.text.toString()
        if(TextUtils.isEmpty(account)){
            val tip = getString(R.string.hint_input_account)
            popupMessage(tip, false)
            return
        }

        // Results are applied inside runOnUiThread, so the views and the countdown are only
        // changed on the UI thread.
        ServerReqMgr.reqVerifyCode(account) { account, errCode, errMsg, httpCode ->
            runOnUiThread {
                when {
                    // 错误码范围：-30010 到 -30000
                    errCode in -30010 until -29999 -> {
                        val context = mapOf("action" to "reqVerifyCode", "account" to account, "httpCode" to httpCode)
                        val errorInfo = ErrorHandler.handleErrorCode(errCode, errMsg, context = context, userAction = "获取验证码")
                        ErrorHandler.showErrorToast(this@LoginActivity, errorInfo)
                        countDownStop()
                    }
                    errCode != 0 -> {
                        val tip = getString(R.string.verify_code_fail)
                        popupMessage(tip, false)
                        countDownStop()
                    }
                    // 成功
                    else -> {
                        // On success the countdown keeps running, and focus moves to the code
                        // field for typing.
                        val tip = getString(R.string.verify_code_success)
                        popupMessage(tip, true)
                        binding.etVerifyCode.requestFocusFromTouch()
                    }
                }
            }
        }

        // Started right after the request is issued, not in the callback, so the send label locks
        // at once; a failure callback later calls countDownStop.
        countDownStart()
    }

    private fun countDownStart(){
        mVCodeSendTick = System.currentTimeMillis()
        mCountDowning = true
        val countdownStr = getString(R.string.login_send_countdown, (MAX_COUNT_DOWN/1000).toString())
        binding.tvSend.text = countdownStr
        binding.tvSend.setTextColor(ContextCompat.getColor(this, R.color.login_resend_text))
        // The first tick comes after 500 ms, and each tick schedules the next one.
        sendSingleMessage(mMsgHandler!!, MSGID_COUNTDOWN_TIMER, 500)
    }

    private fun countDownStop(){
        // Removing the pending tick ends the self-rescheduling loop, and clearing mCountDowning
        // lets the user send again.
        mVCodeSendTick = System.currentTimeMillis()
        mCountDowning = false
        binding.tvSend.text = getString(R.string.login_send)
        binding.tvSend.setTextColor(ContextCompat.getColor(this, R.color.login_send_text))
        mMsgHandler!!.removeMessages(MSGID_COUNTDOWN_TIMER)
    }

    /**
     * Example: 12,300 ms after sending, wait is 17,700, and the label shows 17 because integer
     * division truncates. Once more than 30,000 ms have passed, wait is negative and the countdown
     * stops. The 500 ms ticks refresh the label at least once for each second shown.
     */
    private fun onMsgCountDown(msg: Message){
        val tickNow = System.currentTimeMillis()
        val duration = tickNow - mVCodeSendTick
        var wait: Long = MAX_COUNT_DOWN - duration
        if(wait < 0){
            countDownStop()
            return
        }

        val countdownStr = getString(R.string.login_send_countdown, (wait/1000).toString())
        binding.tvSend.text  = countdownStr
        binding.tvSend.setTextColor(Color.GRAY)
        sendSingleMessage(mMsgHandler!!, MSGID_COUNTDOWN_TIMER,500)
    }

    private fun onButtonLogin(){
        // A tap that arrives while a request is in flight is logged and ignored.
        if(mLoginOngoing){
            ALog.getInstance().e(TAG, "<onButtonLogin> login is ongoing!")
            return
        }
        val account = binding.etAccount.text.toString()
        val verifyCode = binding.etVerifyCode.text.toString()
        if(TextUtils.isEmpty(account)){
            val tip = getString(R.string.hint_input_account)
            popupMessage(tip, false)
            return
        }
        if(TextUtils.isEmpty(verifyCode)){
            val tip = getString(R.string.hint_input_verifycode)
            popupMessage(tip, false)
            return
        }

        // Reset to Other first, so a team from an earlier login does not carry over; an account
        // whose lowercased text contains the team domain is switched to Weidu.
        GlobalData.mAccountTeam = GlobalData.ACCOUNT_TEAM.Other
        if(account.lowercase().contains("@team.example")){
            GlobalData.mAccountTeam = GlobalData.ACCOUNT_TEAM.Weidu
            ALog.getInstance().d(TAG, "<onButtonLogin> [TEAM] account=${account}")
        }

        mLoginOngoing = true
        ServerReqMgr.reqLogin(account, "", verifyCode) { account, errCode, errMsg, httpCode, token, expire ->
            mLoginOngoing = false
            runOnUiThread {
                when {
                    // 错误码范围：-30010 到 -30000
                    errCode in -30010 until -29999 -> {
                        val context = mapOf("action" to "reqLogin", "account" to account, "httpCode" to httpCode)
                        val errorInfo = ErrorHandler.handleErrorCode(errCode, errMsg, context = context, userAction = "登录")
                        ErrorHandler.showErrorToast(this@LoginActivity, errorInfo)
                    }
                    errCode != 0 -> {
                        val tip = getString(R.string.login_fail)
                        popupMessage(tip, false)
                    }
                    // 成功
                    else -> {
                        // A null token or expiry is stored as an empty string.
                        val tk = token ?: ""
                        val ex = expire?:""
                        StorageAdapter.setValue("KEY_TOKEN", tk)
                        StorageAdapter.setValue("KEY_EXPIRE", ex)
                        StorageAdapter.setValue("KEY_ACCOUNT", account)
                        ALog.getInstance().setUserId(account)

                        // Both values are whole hours since the Unix epoch. When
                        // convertIsoToTimestamp yields 0, the expiry defaults to 96 hours from
                        // now. Example: an expiry 10 hours ahead stores a duration of 10, and an
                        // expiry already past gives a duration of 0 or less, so 96 is stored
                        // instead.
                        val unixHour = System.currentTimeMillis()/1000/3600
                        var expireHour = ServerReqMgr.convertIsoToTimestamp(ex)/1000/3600
                        if(expireHour == 0L){
                            expireHour = unixHour + 96
                        }
                        var duration = (expireHour - unixHour)
                        if(duration <= 0){
                            val DURATION_HOURS = 96
                            duration = DURATION_HOURS.toLong()
                        }
                        StorageAdapter.setValue("KEY_DURATION", duration)
                        ALog.getInstance().d(TAG, "<onMsgLoginSuccess> duration=${duration}")

                        // Any queued success message is removed first so only one is pending;
                        // posting it defers navigation until this runnable returns.
                        mMsgHandler!!.removeMessages(MSGID_LOGIN_SUCCESS)
                        mMsgHandler!!.sendEmptyMessage(MSGID_LOGIN_SUCCESS)
                    }
                }
            }
        }
    }

    private fun onMsgLoginSuccess(msg: Message){
        // Reads back the values just stored so that the log shows what was saved.
        val token = StorageAdapter.getValue("KEY_TOKEN","")
        val account = StorageAdapter.getValue("KEY_ACCOUNT","")
        ALog.getInstance().d(TAG, "<onMsgLoginSuccess> account=${account} token=${GlobalData.obfuscate(token)}")

        val tip = getString(R.string.login_success)
        popupMessage(tip, true)
        gotoMainActivity()
    }

    /**
     * NEW_TASK together with CLEAR_TASK starts MainActivity in a fresh task and removes this
     * activity, so pressing Back does not return to the login screen.
     */
    private fun gotoMainActivity(){
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }
}
