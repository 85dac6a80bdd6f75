package com.jallanix.sail.ui.main

import com.jallanix.sail.R
import com.jallanix.sail.database.ProfileManager
import com.jallanix.sail.ktx.CustomProgressDialog
import com.jallanix.sail.ui.MainActivity
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Shows on the More tab when the strategies' profiles were last fetched. */
suspend fun refreshRemoteConfigJob(fragment: MoreFragment, activity: MainActivity) {
    val lastUpdated = ProfileManager.list().maxOfOrNull { it.typed.lastUpdated.time } ?: return
    val text = activity.getString(
        R.string.strategy_last_update,
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(lastUpdated)
    )
    withContext(Dispatchers.Main) {
        if (fragment.view != null) fragment.binding.tvTipsStrategyLasttime.text = text
    }
}

fun onManualUpdateSuccess(dialog: CustomProgressDialog, fragment: MoreFragment) {
    dialog.dismiss()
    fragment.popupMessage(fragment.getString(R.string.strategy_update_success), true)
}

/** A 401 means the token is gone: sign in again. */
fun onManualUpdateError(dialog: CustomProgressDialog, errorCode: Int, activity: MainActivity, fragment: MoreFragment) {
    dialog.dismiss()
    if (errorCode == 401) {
        activity.handleTokenExpired()
        return
    }
    fragment.popupMessage(fragment.getString(R.string.strategy_update_failed, errorCode.toString()), false)
}
