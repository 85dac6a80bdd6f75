package com.jallanix.sail.ui.diagnosis

/**
 * 解析器配置
 */
data class ResolverConfig(
    val name: String,
    val type: String,
    val endpoint: String,
    val protocol: String,
    val hosts: List<String>?
)
