package com.jallanix.sail.database

import com.jallanix.sail.utils.storage.StorageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Settings {

    private const val KEY_SELECTED_PROFILE = "selected_profile"

    /** Id of the profile the VPN service runs; -1 when none is selected. */
    var selectProfileId: Long
        get() = StorageManager.getLong(KEY_SELECTED_PROFILE, -1L)
        set(value) = StorageManager.setLong(KEY_SELECTED_PROFILE, value)

    suspend fun queryProfileWithName(name: String): Profile? =
        withContext(Dispatchers.IO) { ProfileDatabase.instance.profileDao().getByName(name) }
}
