/*
 * Shows the signed-in account and the app version, and turns taps on this screen into an update
 * check, privacy and help pages, a manual strategy update and a logout. Each action first resolves
 * the hosting MainActivity and returns silently when the fragment is not attached to one. Server
 * answers arrive on callbacks and are moved to the main thread, through runOnUiThread or
 * lifecycleScope, before dialogs and toasts are touched. Remote config is refreshed on every
 * resume and again after a successful manual strategy update, while isManualUpdating keeps
 * strategy updates from overlapping.
 */
package com.jallanix.sail.ui.main

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.jallanix.sail.AppVersionInfo
import com.jallanix.sail.AppVersionMgr
import com.jallanix.sail.R
import com.jallanix.sail.bg.BoxService
import com.jallanix.sail.constant.Status
import com.jallanix.sail.database.Settings
import com.jallanix.sail.databinding.FragmentMoreBinding
import com.jallanix.sail.ktx.CustomProgressDialog
import com.jallanix.sail.ktx.CustomToast
import com.jallanix.sail.ktx.launchCustomTab
import com.jallanix.sail.ktx.showCustomDialog
import com.jallanix.sail.logger.ALog
import com.jallanix.sail.strategymgr.AccessStrategy
import com.jallanix.sail.strategymgr.AccessStrategyMgr
import com.jallanix.sail.strategymgr.StrategyUpdateCallback
import com.jallanix.sail.ui.LoginActivity
import com.jallanix.sail.ui.MainActivity
import com.jallanix.sail.ui.debug.DebugActivity
import com.jallanix.sail.utils.ErrorHandler
import com.jallanix.sail.utils.ServerReqMgr
import com.jallanix.sail.utils.storage.StorageAdapter

import kotlin.system.exitProcess

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MoreFragment : Fragment() {
    lateinit var binding: FragmentMoreBinding
    /**
     * True from the moment a manual strategy update starts until either of its callbacks runs;
     * while it is true, further taps on the strategy row do nothing.
     */
    private var isManualUpdating = false

    /**
     * Returns null when the fragment is detached, so callers that use !! on the result must only
     * run while attached.
     */
    private fun getOwnerActivity(): MainActivity? {
        return (activity as MainActivity?)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentMoreBinding.inflate(inflater, container, false)
        // The shown version is a fixed string and matches currVerName used by the update check and
        // the too-old dialog.
        binding.tvAppVersion.setText("1.4.0")
        // Falls back to an empty string when no account has been stored, for example after logout
        // cleared KEY_ACCOUNT.
        val account:String = StorageAdapter.getValue("KEY_ACCOUNT", "")
        binding.tvAccount.setText(account)

        binding.btAppUpdate.setOnClickListener(
            View.OnClickListener() {
                onBtnCheckAppUpdate()
            }
        )

        binding.lyPrivacy.setOnClickListener(
            View.OnClickListener() {
                onBtnPrivacyPolicy()
            }
        )

        binding.lyHelp.setOnClickListener(
            View.OnClickListener() {
                onBtnHelp()
            }
        )

        binding.lyStrategyUpdate.setOnClickListener(
            View.OnClickListener() {
                onBtnManualUpdate()
            }
        )

        binding.btnLogout.setOnClickListener(
            View.OnClickListener() {
                onBtnLogout()
            }
        )

        binding.lyDebug.setVisibility(View.GONE)

        Log.d(TAG, "<onCreateView>")
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Log.d(TAG, "<onDestroyView>")
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning from a custom tab or another screen also triggers a
        // refresh.
        refreshRemoteConfig()
        Log.d(TAG, "<onResume>")
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "<onPause>")
    }

    private fun refreshRemoteConfig() {
        val mActivity:MainActivity = this.activity as? MainActivity ?: return

        // The IO coroutine belongs to the fragment's lifecycleScope and is cancelled when the
        // fragment is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            refreshRemoteConfigJob(
                this@MoreFragment,
                mActivity
            )
        }
    }

    fun popupMessage(message: String, success: Boolean) {
        // Precondition: callers must be attached, since the !! throws when there is no activity.
        val mActivity = getOwnerActivity()!!
        CustomToast.show(mActivity, message, Toast.LENGTH_SHORT, success)
    }

    private fun onBtnLogout() {
        val mActivity:MainActivity = this.activity as? MainActivity ?: return
        val logoutTips:String = getString(R.string.tips_logout)
        // Logout only proceeds from the dialog's confirm action; nothing is cleared if the user
        // dismisses it.
        showCustomDialog(mActivity, logoutTips, null) {
            accountLogout()
        }
    }

    private fun accountLogout() {
        val mActivity:MainActivity = this.activity as? MainActivity ?: return
        val progressDlg = CustomProgressDialog(mActivity)
        progressDlg.show()

        // The callback may arrive off the main thread, hence runOnUiThread before dismissing the
        // dialog or starting an activity.
        ServerReqMgr.reqLogout { errCode, errMessage, httpCode ->
            mActivity.runOnUiThread {
                progressDlg.dismiss()
                // A 401 counts as logged out even when errCode is non-zero, because the server no
                // longer accepts the token. For example, errCode 5 with httpCode 401 clears local
                // state, while errCode 5 with httpCode 500 takes the error branch.
                if (errCode == 0 || httpCode == 401) {
                    StorageAdapter.clearValue("KEY_TOKEN")
                    StorageAdapter.clearValue("KEY_ACCOUNT")
                    StorageAdapter.clearValue("KEY_EXPIRE")
                    StorageAdapter.clearValue("KEY_DURATION")
 
                    // The service is stopped only when it is currently started, so an idle service
                    // is left alone.
                    if (mActivity.serviceStatus.value == Status.Started) {
                        BoxService.stop()
                        ALog.getInstance().d(TAG, "<onBtnLogout> stop service")
                    }
                    Settings.selectProfileId = -1

                    val intent = Intent(mActivity, LoginActivity::class.java)
                    // NEW_TASK together with CLEAR_TASK finishes the existing task, so Back from
                    // the login screen cannot return to the main screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    // Through the activity: this fragment may have been removed while the request
                    // was pending.
                    mActivity.startActivity(intent)
                } else {
                    val errorInfo = ErrorHandler.handleHttpError(
                        httpCode = httpCode,
                        businessCode = errCode,
                        businessMessage = errMessage,
                        context = mapOf(
                            "operation" to "logout",
                            "fragment" to "MoreFragment"
                        )
                    )
                    // Uses the activity rather than the fragment for strings, because the fragment
                    // may no longer be attached when the reply arrives.
                    val userMessage = mActivity.getString(R.string.err_logout_failed)
                    // The user sees the logout-specific string, and technicalMessage is replaced
                    // by its hint before the error is shown and reported.
                    val friendlyError = errorInfo.copy(
                        userMessage = userMessage,
                        technicalMessage = mActivity.getString(R.string.err_logout_failed_hint)
                    )
                    ErrorHandler.showErrorToast(mActivity, friendlyError, false)
                    ErrorHandler.reportError(friendlyError)
                }
            }
        }
    }

    private fun onBtnCheckAppUpdate() {
        val mActivity:MainActivity = this.activity as? MainActivity ?: return
        // The pop-up progress dialog box to show for processing.
        val progressDlg = CustomProgressDialog(mActivity)
        // Shown before the request starts; both branches of the callback dismiss it.
        progressDlg.show()

        // Checking for APP version updates
        AppVersionMgr.checkAppVersion { isSucc, appVerInfo ->
            lifecycleScope.launch(Dispatchers.Main) {
                progressDlg.dismiss()
                // Success requires both the flag and a non-null info object; either missing one
                // falls through to the error toast.
                if (isSucc && (appVerInfo != null)) {
                    // success
                    val currVerNumber = 1400
                    val currVerName = "1.4.0"
                    ALog.getInstance().d(TAG, "<onBtnCheckAppUpdate.checkAppVersion> currVerNumber=${currVerNumber} currVerName=${currVerName} appVerInfo=${appVerInfo}")
                    // The minimum is checked before the latest version, since a build below the
                    // minimum is also below the latest. With 1400: min 1500 shows the too-old
                    // dialog; min 1300 and last 1410 shows the upgrade dialog; last 1400 reports
                    // that the app is up to date.
                    if (currVerNumber < appVerInfo.mMinVerNumber) {
                        ALog.getInstance().d(TAG, "<onBtnCheckAppUpdate.checkAppVersion> App version too old, app will exit!")
                        showVerTooOldDlg(appVerInfo)
                    } else if (currVerNumber < appVerInfo.mLastVerNumber) {
                        ALog.getInstance().d(TAG, "<onBtnCheckAppUpdate.checkAppVersion> App have new version for upgrading!")
                        showVerUpgradeDlg(appVerInfo)
                    } else {
                        ALog.getInstance().d(TAG, "<onBtnCheckAppUpdate.checkAppVersion> The app is already the latest version!")
                        // The server-side version information is consistent.
                        val message = resources.getString(R.string.last_app_version)
                        popupMessage(message, true)
                    }
                } else {
                    // failure
                    val errorInfo = ErrorHandler.handleErrorCode(
                        errorCode = -10001,
                        technicalMessage = "Failed to check app version",
                        context = mapOf(
                            "operation" to "checkAppVersion",
                            "fragment" to "MoreFragment"
                        )
                    )
                    val userMessage = resources.getString(R.string.err_app_version)
                    // Only the user-facing text is replaced; the fixed technical message stays in
                    // the report.
                    val friendlyError = errorInfo.copy(userMessage = userMessage)
                    ErrorHandler.showErrorToast(mActivity, friendlyError, false)
                    ErrorHandler.reportError(friendlyError)
                }
            }
        }
    }

    internal fun showVerTooOldDlg(appVersionInfo: AppVersionInfo) {
        val mActivity:MainActivity = this.activity as? MainActivity ?: return
        // The APP version is too old. It needs to be upgraded. Otherwise, the download is provided.
        val currVerName = "1.4.0"
        val tooOldDlgTips = getString(R.string.info_version_old, currVerName)
        // The download URL is appended to the text so the user can see it as well as open it.
        val message = tooOldDlgTips + " " + (appVersionInfo.mLastVerUrl)
        // On confirm, the download page opens and the process then ends, so the outdated build
        // does not keep running.
        showCustomDialog(mActivity, message, { }) {
            requireContext().launchCustomTab(appVersionInfo.mLastVerUrl!!)
            exitProcess(0)
        }
    }

    internal fun showVerUpgradeDlg(appVersionInfo: AppVersionInfo) {
        val mActivity:MainActivity = this.activity as? MainActivity ?: return
        // APP begins to upgrade and provides a download method.
        val currVerUpgradeDlgTips = getString(R.string.info_version_upgrade, appVersionInfo.mLastVerName)
        val message = currVerUpgradeDlgTips + " " + (appVersionInfo.mLastVerUrl)
        // Unlike the too-old case, confirming only opens the download page and the app keeps
        // running.
        showCustomDialog(mActivity, message, { }) {
            requireContext().launchCustomTab(appVersionInfo.mLastVerUrl!!)
        }
    }

    private fun onBtnPrivacyPolicy() {
        // Opens in a custom tab through the shared launchCustomTab extension; this needs an
        // attached context.
        requireContext().launchCustomTab("https://app.example/pages/privacy.html")
    }

    private fun onBtnHelp() {
        requireContext().launchCustomTab("https://app.example/pages/help.html")
    }

    private fun onBtnManualUpdate() {
        val mActivity:MainActivity = this.activity as? MainActivity ?: return
        // Re-entrancy guard: a second tap while an update is in flight is ignored without showing
        // another dialog.
        if (isManualUpdating) {
            return
        }
        val progressDlg = CustomProgressDialog(mActivity)
        progressDlg.show()

        isManualUpdating = true
        ALog.getInstance().d(TAG, "<onBtnManualUpdate> Manual strategy update requested")

        // forceUpdate = true is passed, so this call asks for a forced update.
        AccessStrategyMgr.updateStrategies(object : StrategyUpdateCallback {
            override fun onSuccess(strategyList: List<AccessStrategy>) {
                ALog.getInstance().d(TAG, "<onBtnManualUpdate> Update successful, strategy count: ${strategyList.size}")
                // Config is refreshed after the strategy list changes; that refresh runs on its
                // own IO coroutine, independent of the main-thread success handling.
                refreshRemoteConfig()
                lifecycleScope.launch(Dispatchers.Main) {
                    onManualUpdateSuccess(progressDlg, this@MoreFragment)
                }
                // Cleared right after the main-thread work is queued, not after it finishes, so a
                // new tap may be accepted before the success handling has run.
                isManualUpdating = false
            }

            override fun onError(errorCode: Int, errorMessage: String) {
                ALog.getInstance().w(TAG, "<onBtnManualUpdate> Update failed: $errorMessage")
                lifecycleScope.launch(Dispatchers.Main) {
                    onManualUpdateError(progressDlg, errorCode, mActivity, this@MoreFragment)
                }
                isManualUpdating = false
            }
        }, forceUpdate = true)

    }

    private fun onBtnDebug() {
        val mActivity:MainActivity = this.activity as? MainActivity ?: return
        val intent = Intent(mActivity, DebugActivity::class.java)
        // Starts DebugActivity through the fragment after confirming that a MainActivity host
        // exists.
        startActivity(intent)
    }

    companion object {
        /**
         * Shared tag for both Log and ALog output from this screen.
         */
        private const val TAG = "[VPN]/MoreFrag"
    }
}
