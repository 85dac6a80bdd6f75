package com.jallanix.sail.ui.diagnosis

/**
 * 解析后的测试更新
 */
data class ParsedUpdate(
    val section: String,
    val name: String,
    val status: TestStatus,
    val resultText: String,
    val errorCode: String? = null
)
