package com.jallanix.sail.utils.storage

/**
 * 存储操作异常类
 * 包装存储操作错误信息
 */
class StorageException(
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
