/*
 * Central registry of the string keys for stored values, grouped into nested objects by area. The
 * Auth keys are collected into a sensitive set, which ALL_SENSITIVE_KEYS republishes at top level.
 * KEY_MAPPING pairs each older name under Legacy with its current replacement.
 */
package com.jallanix.sail.utils.storage

object StorageKey {
    object Auth {
        const val TOKEN = "auth_token"
        const val TOKEN_EXPIRE = "auth_token_expire"
        const val TOKEN_DURATION = "auth_token_duration"
        const val ACCOUNT = "auth_account"
        
        /**
         * Lists every Auth key defined above; a new Auth key is not treated as sensitive unless it
         * is added here too.
         */
        val SENSITIVE_KEYS = setOf(
            TOKEN,
            TOKEN_EXPIRE,
            TOKEN_DURATION,
            ACCOUNT
        )
    }

    object Connection {
        const val MODE = "connection_mode"
    }

    object Strategy {
        const val COUNT = "strategy_count"
        const val REGION_ID = "strategy_region_id"
        const val SEQ_PREFIX = "strategy_seq_"

        /**
         * Builds one key per index by appending it to the prefix, e.g. seqKey(3) gives
         * "strategy_seq_3".
         */
        fun seqKey(index: Int) = "$SEQ_PREFIX$index"
    }

    object Location {
        const val LATITUDE = "location_latitude"
        const val LONGITUDE = "location_longitude"
    }

    object Legacy {
        const val KEY_TOKEN = "KEY_TOKEN"
        /**
         * The values for expire and duration leave out the TOKEN part of their constant names, and
         * lookups match on these stored strings.
         */
        const val KEY_TOKEN_EXPIRE = "KEY_EXPIRE"
        const val KEY_TOKEN_DURATION = "KEY_DURATION"
        const val KEY_ACCOUNT = "KEY_ACCOUNT"
        const val KEY_CONNECT_MODE = "KEY_CONNECT_MODE"
        const val KEY_STRATEGY_COUNT = "KEY_STRATEGY_COUNT"
        const val KEY_STRATEGY_SEQ = "KEY_STRATEGY_SEQ_"
        const val KEY_REGION_ID = "KEY_REGION_ID"
        const val KEY_LATITUDE = "KEY_LATITUDE"
        const val KEY_LONGITUDE = "KEY_LONGITUDE"
    }

    object Settings {
        const val CHECK_UPDATE_ENABLED = "check_update_enabled"
        const val SERVICE_MODE = "service_mode"
        const val SYSTEM_PROXY_ENABLED = "system_proxy_enabled"
        const val PER_APP_PROXY_ENABLED = "per_app_proxy_enabled"
        const val PER_APP_PROXY_MODE = "per_app_proxy_mode"
        const val PER_APP_PROXY_LIST = "per_app_proxy_list"
        const val PER_APP_PROXY_UPDATE_ON_CHANGE = "per_app_proxy_update_on_change"
        const val DISABLE_MEMORY_LIMIT = "disable_memory_limit"
        const val DYNAMIC_NOTIFICATION = "dynamic_notification"
        const val SELECTED_PROFILE = "selected_profile"
        const val STARTED_BY_USER = "started_by_user"
    }

    /**
     * Currently just the Auth.SENSITIVE_KEYS entries, spread into a fresh set.
     */
    val ALL_SENSITIVE_KEYS: Set<String> = setOf(
        *Auth.SENSITIVE_KEYS.toTypedArray()
    )

    /**
     * Keys are Legacy names and values are current names; Legacy.KEY_STRATEGY_SEQ has no entry
     * here.
     */
    val KEY_MAPPING = mapOf(
        Legacy.KEY_TOKEN to Auth.TOKEN,
        Legacy.KEY_TOKEN_EXPIRE to Auth.TOKEN_EXPIRE,
        Legacy.KEY_TOKEN_DURATION to Auth.TOKEN_DURATION,
        Legacy.KEY_ACCOUNT to Auth.ACCOUNT,
        Legacy.KEY_CONNECT_MODE to Connection.MODE,
        Legacy.KEY_STRATEGY_COUNT to Strategy.COUNT,
        Legacy.KEY_REGION_ID to Strategy.REGION_ID,
        Legacy.KEY_LATITUDE to Location.LATITUDE,
        Legacy.KEY_LONGITUDE to Location.LONGITUDE
    )
}
