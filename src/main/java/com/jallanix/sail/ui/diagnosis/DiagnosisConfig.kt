/*
 * Bundles resolver, host and API lists; null marks an absent or empty section.
 */
package com.jallanix.sail.ui.diagnosis

data class DiagnosisConfig(
    val resolvers: List<ResolverConfig>? = null,
    val hosts: List<HostConfig>? = null,
    val apis: List<ApiConfig>? = null
)
