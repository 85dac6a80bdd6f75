/*
 * Holds the settings for one API check, which ApiTester reads to build and judge its request.
 */
package com.jallanix.sail.ui.diagnosis

data class ApiConfig(
    val name: String,
    val method: String,
    val url: String,
    val headers: Map<String, String>?,
    val bodyTemplate: String?,
    val expectSchema: Map<String, Any>?,
    val allowError: Boolean,
)
