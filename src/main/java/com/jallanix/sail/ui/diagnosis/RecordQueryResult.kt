package com.jallanix.sail.ui.diagnosis

/**
 * DNS记录查询结果
 */
internal data class RecordQueryResult(
    val success: Boolean,
    val records: List<DNSRecord>,
    val error: String?
)
