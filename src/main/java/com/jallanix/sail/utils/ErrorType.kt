package com.jallanix.sail.utils

/**
 * 错误类型枚举
 * 
 * <p>用于分类和描述不同类型的错误，便于错误处理和用户反馈</p>
 */
enum class ErrorType {
    /** 网络错误 - 连接失败、网络不可用等 */
    NETWORK_ERROR,
    
    /** 服务器错误 - HTTP 5xx 错误 */
    SERVER_ERROR,
    
    /** 认证错误 */
    AUTH_ERROR,
    
    /** 验证错误 - 参数不合法、缺失 */
    VALIDATION_ERROR,
    
    /** 权限错误 - 无权限执行操作 */
    PERMISSION_ERROR,
    
    /** 资源错误 - 文件不存在、磁盘空间不足 */
    RESOURCE_ERROR,
    
    /** 系统错误 - 系统状态不正确、内部错误 */
    SYSTEM_ERROR,
    
    /** 未知错误 - 无法分类的错误 */
    UNKNOWN_ERROR
}
