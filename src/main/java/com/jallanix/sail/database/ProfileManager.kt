/*
 * Wraps each Profile.Dao call in withContext(Dispatchers.IO), so callers on the main thread do not
 * block on disk.
 */
package com.jallanix.sail.database

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ProfileManager {

    private val dao get() = ProfileDatabase.instance.profileDao()

    suspend fun list(): List<Profile> = withContext(Dispatchers.IO) { dao.list() }

    suspend fun get(id: Long): Profile? = withContext(Dispatchers.IO) { dao.get(id) }

    suspend fun nextOrder(): Long = withContext(Dispatchers.IO) { (dao.maxOrder() ?: 0L) + 1 }

    /**
     * With rows whose ids are 1, 2 and 5 this returns 6; an empty table returns 1.
     */
    suspend fun nextFileID(): Long = withContext(Dispatchers.IO) { (dao.maxId() ?: 0L) + 1 }

    suspend fun create(profile: Profile): Profile = withContext(Dispatchers.IO) {
        // insert returns the generated row id, which is written back into the same object before
        // that object is returned.
        profile.id = dao.insert(profile)
        profile
    }

    suspend fun update(profile: Profile): Int = withContext(Dispatchers.IO) { dao.update(profile) }
}
