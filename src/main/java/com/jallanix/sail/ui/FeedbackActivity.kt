/*
 * Runs the feedback screen, where the user marks suspected sites, types issue details and submits
 * a report. Selection state lives only in the visibility of the five focus icons.
 * refreshSubmitValid reads that state after every toggle or text edit, and onBtnSubmit reads it
 * again to build the request. The report text combines stored location, service status and
 * benchmark times with the user's text, and is sent through ServerReqMgr.reqFeedback. Its result
 * comes back to onFeedbackDone on the main thread, which either resets the form, shows an error,
 * or logs the user out when the token has expired.
 */
package com.jallanix.sail.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.FrameLayout
import androidx.lifecycle.lifecycleScope
import com.jallanix.sail.GlobalData
import com.jallanix.sail.R
import com.jallanix.sail.apmanager.AccessStrategyStatus
import com.jallanix.sail.benchmark.BenchmarkIndex
import com.jallanix.sail.benchmark.BenchmarkMgr
import com.jallanix.sail.bg.BoxService
import com.jallanix.sail.constant.Status
import com.jallanix.sail.database.Settings
import com.jallanix.sail.databinding.ActivityFeedbackBinding
import com.jallanix.sail.logger.ALog
import com.jallanix.sail.ui.shared.AbstractActivity
import com.jallanix.sail.utils.ErrorHandler
import com.jallanix.sail.utils.ServerReqMgr
import com.jallanix.sail.utils.storage.StorageAdapter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FeedbackActivity : AbstractActivity<ActivityFeedbackBinding>() {
    /**
     * Log tag used by mTokenExpriedRunnable.
     */
    private val TAG = "[LXHVPN]/FeedbackAct"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // From API 30 the status bar is hidden and can be revealed briefly by a swipe; older
        // versions only set layout flags, so content is laid out behind the bars without hiding
        // them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.apply {
                hide(WindowInsets.Type.statusBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
        else {
            val curView = window.decorView
            curView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    )
        }

        // For the Weidu team the second row layout is hidden, and onBtnSubmit likewise ignores
        // marks 3 and 4 for this team.
        if (GlobalData.mAccountTeam == GlobalData.ACCOUNT_TEAM.Weidu) {
            binding.lySiteLine2.visibility = View.GONE
        }

        binding.ivBack.setOnClickListener {
            finish()
        }

        binding.cardSite1.setOnClickListener {
            onBtnSite1()
        }

        binding.cardSite2.setOnClickListener {
            onBtnSite2()
        }

        binding.cardSite3.setOnClickListener {
            onBtnSite3()
        }

        binding.cardSite4.setOnClickListener {
            onBtnSite4()
        }

        binding.cardSite5.setOnClickListener {
            onBtnSite5()
        }

        binding.btnSubmit.setOnClickListener {
            onBtnSubmit()
        }

        // Every edit re-runs refreshSubmitValid, so typed details alone can enable submit, even
        // with no site marked.
        binding.etIssueDetails.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                refreshSubmitValid()
            }
        })

        // The bottom bar's height is set to the stored navigator height.
        val bottomBar = findViewById<FrameLayout>(R.id.fl_bottom)
        val params = bottomBar.layoutParams
        params.height = GlobalData.mNavigatorHeight
        bottomBar.layoutParams = params

        // The form starts cleared: no marks, empty fields and a disabled submit button.
        resetAllWgts()
    }

    override fun onDestroy() {
        super.onDestroy()

        // This drops a pending logout runnable, so it cannot run finish() or start the login
        // screen after this activity is destroyed.
        binding.btnSubmit.removeCallbacks(mTokenExpriedRunnable)
    }

    override fun onResume() {
        super.onResume()

    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Submit is enabled when at least one focus icon is visible or the details field has text; the
     * other-website field is not checked here, and onBtnSubmit validates it instead.
     */
    private fun refreshSubmitValid() {
        var canSubmit = false

        if (binding.ivFocusSite1.visibility == View.VISIBLE) {
            canSubmit = true
        }
        if (binding.ivFocusSite2.visibility == View.VISIBLE) {
            canSubmit = true
        }
        if (binding.ivFocusSite3.visibility == View.VISIBLE) {
            canSubmit = true
        }
        if (binding.ivFocusSite4.visibility == View.VISIBLE) {
            canSubmit = true
        }
        if (binding.ivFocusSite5.visibility == View.VISIBLE) {
            canSubmit = true
        }

        if (!TextUtils.isEmpty(binding.etIssueDetails.text.toString())) {
            canSubmit = true
        }

        binding.btnSubmit.isEnabled = canSubmit
    }

    /**
     * Each site handler toggles its focus icon between VISIBLE and INVISIBLE, then re-evaluates
     * the submit button.
     */
    private fun onBtnSite1() {
        if (binding.ivFocusSite1.visibility == View.VISIBLE) {
            binding.ivFocusSite1.visibility = View.INVISIBLE
        }
        else {
            binding.ivFocusSite1.visibility = View.VISIBLE
        }

        refreshSubmitValid()
    }

    private fun onBtnSite2() {
        if (binding.ivFocusSite2.visibility == View.VISIBLE) {
            binding.ivFocusSite2.visibility = View.INVISIBLE
        }
        else {
            binding.ivFocusSite2.visibility = View.VISIBLE
        }

        refreshSubmitValid()
    }

    private fun onBtnSite3() {
        if (binding.ivFocusSite3.visibility == View.VISIBLE) {
            binding.ivFocusSite3.visibility = View.INVISIBLE
        }
        else {
            binding.ivFocusSite3.visibility = View.VISIBLE
        }

        refreshSubmitValid()
    }

    private fun onBtnSite4() {
        if (binding.ivFocusSite4.visibility == View.VISIBLE) {
            binding.ivFocusSite4.visibility = View.INVISIBLE
        }
        else {
            binding.ivFocusSite4.visibility = View.VISIBLE
        }

        refreshSubmitValid()
    }

    /**
     * Site 5 also shows or hides the free-text website field; hiding it keeps its text, but
     * onBtnSubmit reads that text only while the mark is visible.
     */
    private fun onBtnSite5() {
        if (binding.ivFocusSite5.visibility == View.VISIBLE) {
            binding.ivFocusSite5.visibility = View.INVISIBLE
            binding.etOtherWebsite.visibility = View.GONE
        }
        else {
            binding.ivFocusSite5.visibility = View.VISIBLE
            binding.etOtherWebsite.visibility = View.VISIBLE
        }

        refreshSubmitValid()
    }

    /**
     * A negative time means the benchmark failed and is rendered as the timeout text; for example
     * 250 becomes "250ms".
     */
    private fun getTimeText(benchTime: Long): String {
        return if (benchTime < 0) {
            "超时"
        }
        else {
            benchTime.toString() + "ms"
        }
    }

    private fun onBtnSubmit() {
        // 第一步：验证
        if (binding.ivFocusSite5.visibility == View.VISIBLE &&
            TextUtils.isEmpty(binding.etOtherWebsite.text.toString())) {
            popupMessage(getString(R.string.feedback_hint_website), false)
            return
        }

        // 第二步：准备参数
        val lastLatitude = StorageAdapter.getValue("KEY_LATITUDE",
            "31.2000000").toFloat()
        val lastLongitude = StorageAdapter.getValue("KEY_LONGITUDE",
            "121.3000000").toFloat()
        // sceneMode 0 is reported as autoMode=true, and any other value as false.
        val isAutoMode = if (AccessStrategyStatus.sceneMode == 0) true else false

        // The description is a bracketed status header, then a bracketed benchmark block, then the
        // user's text, e.g. "[经度=121, 纬度=31, 状态=…, autoMode=true] [测速时刻=…] details".
        var description = "[经度=" + lastLongitude.toInt() +
                ", 纬度=" + lastLatitude.toInt() +
                ", 状态=" + GlobalData.mSrvStatusText + ", autoMode=" + isAutoMode + "] "

        val benchTimeGmail = "Gmail=" + getTimeText(BenchmarkMgr.getBenchTime(BenchmarkIndex.GMAIL))
        val benchTimeChatGPT = "ChatGPT=" + getTimeText(BenchmarkMgr.getBenchTime(BenchmarkIndex.CHATGPT))
        val benchTimeClaudeCode = "Claude Code=" + getTimeText(BenchmarkMgr.getBenchTime(BenchmarkIndex.CLAUDE_CODE))
        val benchTimeManus = "Manus=" + getTimeText(BenchmarkMgr.getBenchTime(BenchmarkIndex.MANUS))
        val benchTimeBaidu = "Baidu=" + getTimeText(BenchmarkMgr.getBenchTime(BenchmarkIndex.BAIDU))
        val benchTimeIntranet = "Intranet=" + getTimeText(BenchmarkMgr.getBenchTime(BenchmarkIndex.INTRANET))
        val benchTimeKnWorkspace = "KN Workspace=" + getTimeText(BenchmarkMgr.getBenchTime(BenchmarkIndex.KN_WORKSPACE))
        val benchTimeKnChat = "KN Chat=" + getTimeText(BenchmarkMgr.getBenchTime(BenchmarkIndex.KN_CHAT))

        // The last benchmark timestamp is formatted in the device's default locale, e.g.
        // "2024-01-02 03:04:05" for a matching millisecond value.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        var benchTimestamp = BenchmarkMgr.getLastBenchTimestamp()
        val benchTimeText = dateFormat.format(Date(benchTimestamp))
        // The Weidu team reports four benchmark entries; every other team reports all eight.
        if (GlobalData.mAccountTeam == GlobalData.ACCOUNT_TEAM.Weidu) {
            description += "[测速时刻=" + benchTimeText + ", " + benchTimeKnWorkspace + ", " + benchTimeGmail + ", " + benchTimeKnChat + ", " + benchTimeBaidu + "] "
        }
        else {
            description += "[测速时刻=" + benchTimeText + ", " + benchTimeGmail + ", " + benchTimeChatGPT + ", " + benchTimeClaudeCode + ", " + benchTimeManus + ", " + benchTimeBaidu + ", " + benchTimeIntranet + ", " + benchTimeKnWorkspace + ", " + benchTimeKnChat + "] "
        }

        StorageAdapter.getValue("KEY_TOKEN", "")
        // A current strategy must exist; if getStrategy() returns null, the !! throws before any
        // request is sent.
        val strategyId = AccessStrategyStatus.getStrategy()!!.strategyId
        val resultType = 1
        description += binding.etIssueDetails.text.toString()

        // Each visible mark appends its tag followed by "; ". With no marks this stays empty,
        // which is allowed when details were typed.
        var suspectedWebsite = ""
        if (binding.ivFocusSite1.visibility == View.VISIBLE) {
            suspectedWebsite += "google; "
        }
        if (binding.ivFocusSite2.visibility == View.VISIBLE) {
            suspectedWebsite += "baidu; "
        }
        // Marks 3 and 4 count only for non-Weidu teams, matching the hidden second row.
        if (GlobalData.mAccountTeam != GlobalData.ACCOUNT_TEAM.Weidu) {
            if (binding.ivFocusSite3.visibility == View.VISIBLE) {
                suspectedWebsite += "chatGPT; "
            }
            if (binding.ivFocusSite4.visibility == View.VISIBLE) {
                suspectedWebsite += "Intranet; "
            }
        }
        if (binding.ivFocusSite5.visibility == View.VISIBLE) {
            suspectedWebsite += binding.etOtherWebsite.text.toString() + "; "
        }

        // 第三步：发起反馈请求
        ServerReqMgr.reqFeedback(
            strategyId, resultType,
            description, suspectedWebsite) { errCode, errMessage, httpCode ->
                lifecycleScope.launch(Dispatchers.Main) {
                    onFeedbackDone(errCode, errMessage, httpCode)
                }
        }
    }

    /**
     * The kernel log is written first, then the result is handled in order: token expiry, the
     * unified error range, other failures, and finally success.
     */
    internal fun onFeedbackDone(errCode: Int, errMessage: String?, httpCode: Int) {
        val knlLogList = AccessStrategyStatus.mKnlLogList
        // Logs are written in chunks of 400 entries joined by newlines; for example, 1000 entries
        // produce three log calls of 400, 400 and 200 lines.
        val knlLogChunks = knlLogList.chunked(400)
        for (item in knlLogChunks.map{it.joinToString("\n")}) {
            ALog.getInstance().d("KNL_LOG", "<onFeedbackDone> " + item)
        }

        // A 401 with a nonzero error code takes priority over every other error branch.
        if (errCode != 0 && httpCode == 401) {
            handleTokenExpired()
            return
        }

        // 统一错误处理
        if (errCode in -30010 until -29999) {
            val errorInfo = ErrorHandler.handleErrorCode(
                errorCode = errCode,
                technicalMessage = errMessage,
                context = mapOf("action" to "reqFeedback", "httpCode" to httpCode),
                userAction = "提交反馈"
            )
            ErrorHandler.showErrorToast(this, errorInfo)
            return
        }

        // On a generic failure the form is kept as it was, so the user can resubmit.
        if (errCode != 0) {
            popupMessage(getString(R.string.tips_feedback_fail), false)
            return
        }

        popupMessage(getString(R.string.tips_feedback_success), true)

        // The form is cleared only after a successful submission.
        resetAllWgts()
    }

    /**
     * Clears all marks, hides and empties the website field, empties the details and disables
     * submit; it does not call refreshSubmitValid.
     */
    private fun resetAllWgts() {
        binding.ivFocusSite1.visibility = View.INVISIBLE
        binding.ivFocusSite2.visibility = View.INVISIBLE
        binding.ivFocusSite3.visibility = View.INVISIBLE
        binding.ivFocusSite4.visibility = View.INVISIBLE
        binding.ivFocusSite5.visibility = View.INVISIBLE

        binding.etOtherWebsite.visibility = View.GONE
        binding.etOtherWebsite.setText("")

        binding.etOtherWebsite.setText("")
        binding.etIssueDetails.setText("")

        binding.btnSubmit.isEnabled = false
    }

    private fun handleTokenExpired() {
        popupMessage(getString(R.string.tips_token_expired), false)

        // The message is shown first and the logout runs 1500 ms later; posting it on btnSubmit
        // lets onDestroy remove it.
        binding.btnSubmit.postDelayed(mTokenExpriedRunnable, 1500)
    }

    /**
     * Clears the stored token and account data, stops the service if it is running, resets the
     * selected profile to -1, then replaces the whole task with the login screen.
     */
    val mTokenExpriedRunnable = Runnable {
        StorageAdapter.clearValue("KEY_TOKEN")
        StorageAdapter.clearValue("KEY_ACCOUNT")
        StorageAdapter.clearValue("KEY_EXPIRE")
        StorageAdapter.clearValue("KEY_DURATION")
        // This relies on MainActivity.mInstance having been set; the service is stopped only when
        // its status is Started.
        if (MainActivity.mInstance.serviceStatus.value == Status.Started) {
            BoxService.stop()
            ALog.getInstance().d(TAG, "<mTokenExpriedRunnable> stop service")
        }
        Settings.selectProfileId = -1

        finish()

        val loginIntent = Intent(this@FeedbackActivity, LoginActivity::class.java)
        // NEW_TASK together with CLEAR_TASK removes every existing activity in the task, so login
        // becomes the only screen.
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(loginIntent)
    }
}
