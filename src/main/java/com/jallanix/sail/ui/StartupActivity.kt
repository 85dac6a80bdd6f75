/*
 * Picks the first screen at launch, using the token, account, expiry and duration that
 * StorageAdapter holds. onCreate reads those values and posts one delayed message to a main-looper
 * Handler. The handler sends each message id to a routine that starts LoginActivity or
 * MainActivity in a new, cleared task. If the stored token is within half its duration of
 * expiring, a refresh request runs first. Its reply saves the new token, expiry and duration, then
 * posts the jump to main, or to login on error.
 */
package com.jallanix.sail.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import com.jallanix.sail.GlobalData
import com.jallanix.sail.databinding.ActivityStartupBinding
import com.jallanix.sail.logger.ALog
import com.jallanix.sail.ui.shared.AbstractActivity
import com.jallanix.sail.utils.ServerReqMgr
import com.jallanix.sail.utils.storage.StorageAdapter

class StartupActivity : AbstractActivity<ActivityStartupBinding>() {


    private val TAG = "[VPN]/StartupAct"
    private val EXPIRE_REFRESH = 72L
    private var     mMsgHandler: Handler? = null
    /**
     * Message ids only need to differ from each other for the dispatch in handleMessage.
     */
    private val MSGID_GOTO_LOGIN = 1024 * 4+1
    private val MSGID_GOTO_MAIN  = 1024 * 4+2
    private val MSGID_TOKEN_REFRESH  = 1024 * 4+3

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Bound to the main looper, so every jump runs on the UI thread; unknown ids are ignored.
        mMsgHandler = object : Handler(mainLooper) {
            override fun handleMessage(msg: Message) {
                if(msg.what==MSGID_GOTO_LOGIN){
                    onMsgGotoLogin(msg)
                }else if(msg.what == MSGID_GOTO_MAIN){
                    onMsgGotoMain(msg)
                }else if(msg.what == MSGID_TOKEN_REFRESH){
                    onMsgTokenRefresh(msg)
                }
            }
        }

        // Stays true only when the token or the account is empty.
        var needLogin = true
        val strToken        = StorageAdapter.getValue("KEY_TOKEN", "")
        val strAccount      = StorageAdapter.getValue("KEY_ACCOUNT", "")
        if(TextUtils.isEmpty(strToken)==false && TextUtils.isEmpty(strAccount)==false){

            needLogin = false

            ALog.getInstance().setUserId(strAccount)

            // Team defaults to Other and switches only when the lowercased account contains the
            // domain tested below.
            GlobalData.mAccountTeam = GlobalData.ACCOUNT_TEAM.Other
            if(strAccount?.lowercase()?.contains("@teamdomain.example") ?: false){
                GlobalData.mAccountTeam = GlobalData.ACCOUNT_TEAM.Weidu
                ALog.getInstance().d(TAG, "<onCreate> [TEAM] account=$strAccount")
            }

            //check expire date
            val strExpireDate   = StorageAdapter.getValue("KEY_EXPIRE", "")
            val durationHours   = StorageAdapter.getValue("KEY_DURATION", 0L)
            // With no stored expiry or a duration of zero or less, the refresh check is skipped
            // and startup goes straight to main.
            if(TextUtils.isEmpty(strExpireDate)==false && durationHours>0) {

                // Both timestamps are whole hours since the epoch, so durationHours is compared in
                // hours.
                val currTimestamp       = System.currentTimeMillis()/1000/3600
                val expireTimestamp     = ServerReqMgr.convertIsoToTimestamp(strExpireDate) / 1000 / 3600
                val timestampDiff       = expireTimestamp-currTimestamp
                // Refresh once half the lifetime is used up: with a duration of 96 and expiry 40
                // hours away, 40 <= 48 so a refresh starts; at 50 hours away it jumps to main.
                if(timestampDiff<=(durationHours/2)) {
                    //need refresh the token
                    ALog.getInstance().d(TAG, "<onCreate> token refresh, currTimestamp=${currTimestamp}, expireTimestamp=${expireTimestamp}, timestampDiff=${timestampDiff}, duration=${durationHours}")
                    mMsgHandler?.removeMessages(MSGID_TOKEN_REFRESH)
                    mMsgHandler?.sendEmptyMessageDelayed(MSGID_TOKEN_REFRESH, 0)
                    // Returning here skips the jump to main; the refresh reply posts the next jump
                    // instead.
                    return
                }
            }

            // Removing before posting keeps at most one pending message of each id.
            mMsgHandler?.removeMessages(MSGID_GOTO_MAIN)
            mMsgHandler?.sendEmptyMessageDelayed(MSGID_GOTO_MAIN, 500)

            ALog.getInstance().d(TAG, "<onCreate> ready jump to Home Page, account=$strAccount")
        }

        if(needLogin) {
            mMsgHandler?.removeMessages(MSGID_GOTO_LOGIN)
            mMsgHandler?.sendEmptyMessageDelayed(MSGID_GOTO_LOGIN, 800)

            ALog.getInstance().d(TAG, "<onCreate> no account or token info, ready jump to Login Page")
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancels pending jumps, and drops the handler so a refresh reply arriving later stores
        // its token but starts no activity.
        if(mMsgHandler!=null){
            mMsgHandler?.removeMessages(MSGID_GOTO_LOGIN)
            mMsgHandler?.removeMessages(MSGID_GOTO_MAIN)
            mMsgHandler?.removeMessages(MSGID_TOKEN_REFRESH)
            mMsgHandler = null
        }
    }

    override fun onResume() {
        super.onResume()

    }

    override fun onPause() {
        super.onPause()


    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        if(keyCode== KeyEvent.KEYCODE_BACK){
            Log.d(TAG, "<onKeyDown> Exit application")
            // Back ends the whole process rather than just finishing this activity.
            System.exit(0)
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    private fun onMsgTokenRefresh(msg: Message){
        ServerReqMgr.reqTokenRefresh{err, errmsg, httpcode, token, expire->
            runOnUiThread {
                if (err == 0) {
                    //token refresh ok
                    StorageAdapter.setValue("KEY_TOKEN", token ?: "")
                    StorageAdapter.setValue("KEY_EXPIRE", expire ?: "")

                    val currTimestamp = System.currentTimeMillis() / 1000 / 3600
                    var expireTimestamp = ServerReqMgr.convertIsoToTimestamp(expire!!) / 1000 / 3600
                    // An expiry that converts to zero hours is treated as 96 hours from now, so
                    // durationHours becomes 96.
                    if (expireTimestamp == 0L) expireTimestamp = currTimestamp + 96
                    var durationHours = (expireTimestamp - currTimestamp)
                    // A past or current expiry also falls back to 96, so the stored duration stays
                    // positive and the next launch still runs the half-life check.
                    if (durationHours <= 0) durationHours = 96
                    StorageAdapter.setValue("KEY_DURATION", durationHours)

                    ALog.getInstance().d(TAG, "<onMsgTokenRefresh> duration=${durationHours}")

                    mMsgHandler?.removeMessages(MSGID_GOTO_MAIN)
                    mMsgHandler?.sendEmptyMessageDelayed(MSGID_GOTO_MAIN, 300)
                } else {
                    ALog.getInstance().e(TAG, "<onMsgTokenRefresh> error")

                    mMsgHandler?.removeMessages(MSGID_GOTO_LOGIN)
                    mMsgHandler?.sendEmptyMessageDelayed(MSGID_GOTO_LOGIN, 300)
                }
            }
        }
    }

    private fun onMsgGotoLogin(msg:Message){
        val intent = Intent(this, LoginActivity::class.java)
        // The two flags clear the task, so Back from the next screen does not return to startup.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    private fun onMsgGotoMain(msg:Message){
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)

    }
}
