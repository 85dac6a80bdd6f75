/*
 * Keeps settings.db as one instance for the whole process, created on first use.
 */
package com.jallanix.sail.database.preference

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** The settings database, settings.db. StorageManager reads it on the main thread too. */
@Database(entities = [KeyValueEntity::class], version = 1, exportSchema = false)
abstract class KeyValueDatabase : RoomDatabase() {

    abstract fun keyValuePairDao(): KeyValueEntity.Dao

    companion object {
        @Volatile
        private var instance: KeyValueDatabase? = null

        fun getDatabase(context: Context): KeyValueDatabase =
            instance ?: synchronized(this) {
                // The application context is used, so the database does not keep the caller's
                // Activity alive.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    KeyValueDatabase::class.java,
                    "settings.db"
                ).allowMainThreadQueries().build().also { instance = it }
            }
    }
}
