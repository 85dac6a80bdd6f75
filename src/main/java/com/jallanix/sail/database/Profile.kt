/*
 * Room entity for the profiles table together with its DAO. The typed column is stored as the JSON
 * string TypedProfile.Convertor produces, and list() sorts on userOrder rather than on id.
 */
package com.jallanix.sail.database

import androidx.room.Delete
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.TypeConverters
import androidx.room.Update

/** A proxy profile: one per access strategy, named after its strategyId. */
@Entity(tableName = "profiles")
@TypeConverters(TypedProfile.Convertor::class)
class Profile(
    @PrimaryKey(autoGenerate = true) var id: Long = 0L,
    var userOrder: Long = 0L,
    var name: String = "",
    var typed: TypedProfile = TypedProfile(),
) {
    @androidx.room.Dao
    interface Dao {
        @Insert
        fun insert(profile: Profile): Long

        @Update
        fun update(profile: Profile): Int

        @Delete
        fun delete(profile: Profile): Int

        /**
         * Returns null when no row has that id.
         */
        @Query("SELECT * FROM profiles WHERE id = :profileId")
        fun get(profileId: Long): Profile?

        @Query("SELECT * FROM profiles WHERE name = :name ORDER BY id DESC LIMIT 1")
        fun getByName(name: String): Profile?

        @Query("SELECT * FROM profiles ORDER BY userOrder ASC")
        fun list(): List<Profile>

        /**
         * MAX over an empty table is SQL NULL, hence the nullable Long; ProfileManager turns null
         * into 0 before adding 1.
         */
        @Query("SELECT MAX(userOrder) FROM profiles")
        fun maxOrder(): Long?

        @Query("SELECT MAX(id) FROM profiles")
        fun maxId(): Long?
    }
}
