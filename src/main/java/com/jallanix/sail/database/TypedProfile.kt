/*
 * Converts a profile's config location and update settings to and from one JSON string for Room.
 * marshall writes all six fields. unmarshall reads them back with the strict JSONObject getters,
 * so a missing key throws instead of falling back to the defaults below.
 */
package com.jallanix.sail.database

import androidx.room.TypeConverter
import java.util.Date
import org.json.JSONObject

/** Where a profile's config lives and how it is kept up to date; stored as JSON in its Profile row. */
class TypedProfile {

    enum class Type { Local, Remote }

    var path = ""
    var type = Type.Local
    var remoteURL = ""
    /**
     * lastUpdated is stored as epoch milliseconds, so this default is stored as 0.
     */
    var lastUpdated = Date(0)
    var autoUpdate = false
    var autoUpdateInterval = 0

    class Convertor {
        @TypeConverter
        fun marshall(profile: TypedProfile): String = JSONObject()
            .put("path", profile.path)
            .put("type", profile.type.name)
            .put("remoteURL", profile.remoteURL)
            .put("lastUpdated", profile.lastUpdated.time)
            .put("autoUpdate", profile.autoUpdate)
            .put("autoUpdateInterval", profile.autoUpdateInterval)
            .toString()

        @TypeConverter
        fun unmarshall(content: String): TypedProfile {
            val json = JSONObject(content)
            return TypedProfile().apply {
                path = json.getString("path")
                // valueOf throws IllegalArgumentException for a name that is not a Type constant,
                // including a different letter case such as "local".
                type = Type.valueOf(json.getString("type"))
                remoteURL = json.getString("remoteURL")
                lastUpdated = Date(json.getLong("lastUpdated"))
                autoUpdate = json.getBoolean("autoUpdate")
                autoUpdateInterval = json.getInt("autoUpdateInterval")
            }
        }
    }
}
