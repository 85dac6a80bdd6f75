package com.jallanix.sail.utils.encryption

/**
 * Configuration encryption exception class
 */
class ConfigEncryptionException(message: String, cause: Throwable? = null) : Exception(message, cause)
