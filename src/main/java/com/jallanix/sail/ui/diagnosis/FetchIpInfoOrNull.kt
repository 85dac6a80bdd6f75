package com.jallanix.sail.ui.diagnosis

import com.jallanix.sail.utils.IpInfo
import com.jallanix.sail.utils.IpInfoService
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

// Resumes with null when the lookup reports failure.
internal suspend fun fetchIpInfoOrNull(): IpInfo? = suspendCoroutine { cont ->
    IpInfoService.fetchIpInfo { success: Boolean, ipInfo: IpInfo? ->
        cont.resume(if (success) ipInfo else null)
    }
}
