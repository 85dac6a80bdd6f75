package com.jallanix.sail.brand

/**
 * Names that differ between brands of the app: log tags and file, the name shown in logs and
 * reports, and the SharedPreferences file that older versions used.
 */
object BrandConfig {
    const val displayName = "Sail"
    const val logTagPrefix = "[Sail]"
    const val logFileName = "sail_log.dat"
    const val legacyPrefName = "Sail"
}
