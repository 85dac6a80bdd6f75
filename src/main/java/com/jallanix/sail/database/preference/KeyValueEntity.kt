/*
 * Row type and DAO for the key_value_pair table. Each put overload sets valueType and one value
 * column and returns the same entity, so a caller builds a row as KeyValueEntity(key).put(value)
 * and passes it to Dao.put, which replaces any row with that key. The other value columns are not
 * cleared, so readers pick the column that valueType names.
 */
package com.jallanix.sail.database.preference

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query
import org.json.JSONArray

/**
 * One stored setting. valueType tells which column holds the value: 1 boolean, 2 float, 3 long
 * (Int values are stored as long), 4 string, 5 string set.
 */
@Entity(tableName = "key_value_pair")
class KeyValueEntity() {

    /**
     * The key is the primary key, and Dao reads and deletes rows by it.
     */
    @PrimaryKey
    var key: String = ""
    var valueType: Int = 0
    var boolean: Boolean? = null
    var float: Float? = null
    var long: Long? = null
    var string: String? = null
    var stringSetValue: String? = null
    var isEncrypted: Boolean = false
    var encryptionVersion: Int = 0

    /**
     * Room ignores this constructor and builds rows with the no-argument one.
     */
    @Ignore
    constructor(key: String) : this() {
        this.key = key
    }

    /**
     * Decodes the JSON array that put(Set) wrote: the set {"a", "b"} is stored as ["a","b"] and
     * read back as the same two strings. Returns null when no set was stored.
     */
    val stringSet: Set<String>?
        get() = stringSetValue?.let { json ->
            val array = JSONArray(json)
            (0 until array.length()).map { array.getString(it) }.toSet()
        }

    fun put(value: Boolean) = apply { valueType = TYPE_BOOLEAN; boolean = value }
    fun put(value: Float) = apply { valueType = TYPE_FLOAT; float = value }
    fun put(value: Long) = apply { valueType = TYPE_LONG; long = value }
    fun put(value: Int) = put(value.toLong())
    fun put(value: String) = apply { valueType = TYPE_STRING; string = value }
    fun put(value: Set<String>) = apply { valueType = TYPE_STRING_SET; stringSetValue = JSONArray(value).toString() }

    @androidx.room.Dao
    interface Dao {
        @Query("SELECT * FROM key_value_pair WHERE `key` = :key")
        fun get(key: String): KeyValueEntity?

        @Insert(onConflict = OnConflictStrategy.REPLACE)
        fun put(entity: KeyValueEntity)

        /**
         * Deleting a key that has no row changes nothing.
         */
        @Query("DELETE FROM key_value_pair WHERE `key` = :key")
        fun delete(key: String)

        @Query("DELETE FROM key_value_pair")
        fun reset()

        @Query("SELECT * FROM key_value_pair")
        fun all(): List<KeyValueEntity>
    }

    companion object {
        const val TYPE_BOOLEAN = 1
        const val TYPE_FLOAT = 2
        const val TYPE_LONG = 3
        const val TYPE_STRING = 4
        const val TYPE_STRING_SET = 5
    }
}
