package com.jallanix.sail.ui.diagnosis

/**
 * 诊断异常
 */
class DiagnosisException(message: String, cause: Throwable? = null) : Exception(message, cause)
