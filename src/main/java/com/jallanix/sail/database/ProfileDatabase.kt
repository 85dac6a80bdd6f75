/*
 * Opens profiles.db once, lazily, on the application context. allowMainThreadQueries lets the DAO
 * run on any thread, although ProfileManager moves its calls to Dispatchers.IO.
 */
package com.jallanix.sail.database

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.jallanix.sail.Application

/** profiles.db, holding the Profile rows. */
@Database(entities = [Profile::class], version = 1, exportSchema = false)
abstract class ProfileDatabase : RoomDatabase() {

    abstract fun profileDao(): Profile.Dao

    companion object {
        val instance: ProfileDatabase by lazy {
            Room.databaseBuilder(Application.application, ProfileDatabase::class.java, "profiles.db")
                .allowMainThreadQueries()
                .build()
        }
    }
}
