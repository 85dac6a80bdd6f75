/*
 * Supplies fixture data and mock errors for exercising ErrorHandler. getAllTestCases gives a list
 * of error codes, each paired with an ErrorType and a retry flag. createExceptionForErrorCode
 * turns some of those codes into concrete exception types. The three create*Info methods each call
 * a different ErrorHandler entry point, passing a context map whose "operation" value names the
 * method and which always carries mock = true. The object holds no state, so its methods can be
 * called in any order.
 */
package com.jallanix.sail.utils

import java.io.FileNotFoundException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException

/**
 * 错误处理测试助手
 * 用于验证不同错误类型的处理是否正确
 */
object ErrorTestHelper {
    
    /**
     * 测试用例数据类
     */
    data class TestCase(
        val name: String,
        val description: String,
        val errorCode: Int,
        val errorType: ErrorType,
        val canRetry: Boolean
    )
    
    /**
     * 获取所有测试用例
     */
    fun getAllTestCases(): List<TestCase> {
        /**
         * A new list is built on every call. It holds 27 cases with no repeated code, grouped by
         * range: -10xxx for general and auth errors, -20xxx for file errors, -30xxx for HTTP
         * errors and -40xxx for subscription errors. Within a group the codes are not sorted; for
         * example, -10019 comes before -10016 and -30010 before -30007. No case uses
         * PERMISSION_ERROR.
         */
        return listOf(
            // 基础业务规则错误
            TestCase("未知错误", "测试未知错误的处理", -10001, ErrorType.UNKNOWN_ERROR, true),
            TestCase("参数错误", "测试参数验证错误", -10002, ErrorType.VALIDATION_ERROR, false),
            TestCase("操作不支持", "测试不支持的操作", -10003, ErrorType.SYSTEM_ERROR, false),
            TestCase("状态错误", "测试状态不正确错误", -10004, ErrorType.SYSTEM_ERROR, true),
            TestCase("资源未找到", "测试资源不存在错误", -10005, ErrorType.RESOURCE_ERROR, false),
            TestCase("内存不足", "测试内存不足错误", -10006, ErrorType.SYSTEM_ERROR, true),
            TestCase("操作超时", "测试超时错误", -10009, ErrorType.NETWORK_ERROR, true),
            TestCase("网络错误", "测试网络连接失败", -10012, ErrorType.NETWORK_ERROR, true),
            TestCase("服务连接失败", "测试服务连接失败", -10013, ErrorType.SYSTEM_ERROR, true),
            
            // 认证和授权错误
            TestCase("Token无效", "测试认证错误（Token无效）", -10015, ErrorType.AUTH_ERROR, false),
            TestCase("未授权", "测试未授权错误", -10019, ErrorType.AUTH_ERROR, false),
            TestCase("系统错误", "测试系统错误", -10016, ErrorType.SYSTEM_ERROR, true),
            TestCase("JSON解析错误", "测试JSON解析失败", -10022, ErrorType.SYSTEM_ERROR, false),
            
            // 文件操作错误
            TestCase("文件不存在", "测试文件不存在错误", -20001, ErrorType.RESOURCE_ERROR, false),
            TestCase("文件已存在", "测试文件已存在错误", -20002, ErrorType.VALIDATION_ERROR, false),
            TestCase("文件打开失败", "测试文件打开失败", -20003, ErrorType.RESOURCE_ERROR, true),
            TestCase("文件读取失败", "测试文件读取失败", -20007, ErrorType.RESOURCE_ERROR, true),
            TestCase("文件写入失败", "测试文件写入失败", -20008, ErrorType.RESOURCE_ERROR, true),
            
            // HTTP错误
            TestCase("HTTP URL错误", "测试HTTP URL错误", -30001, ErrorType.SYSTEM_ERROR, false),
            TestCase("HTTP参数错误", "测试HTTP参数错误", -30002, ErrorType.VALIDATION_ERROR, false),
            TestCase("HTTP连接失败", "测试HTTP连接失败", -30005, ErrorType.NETWORK_ERROR, true),
            TestCase("HTTP无响应", "测试HTTP服务器无响应", -30010, ErrorType.NETWORK_ERROR, true),
            TestCase("HTTP响应错误", "测试HTTP响应错误（500等）", -30007, ErrorType.SERVER_ERROR, true),
            TestCase("HTTP JSON解析错误", "测试HTTP响应JSON解析失败", -30008, ErrorType.SERVER_ERROR, true),
            
            // 订阅错误
            TestCase("订阅命令失败", "测试订阅命令发送失败", -40001, ErrorType.NETWORK_ERROR, true),
            TestCase("连接超时", "测试连接超时", -40002, ErrorType.NETWORK_ERROR, true),
            TestCase("连接断开", "测试连接已断开", -40003, ErrorType.NETWORK_ERROR, true)
        )
    }
    
    /**
     * 创建测试异常
     */
    fun createExceptionForErrorCode(errorCode: Int): Throwable {
        // Eight codes get a specific type through seven branches; -20007 and -20008 share one
        // IOException. Every other code falls to RuntimeException with the code in its message.
        // For example, -30005 gives RuntimeException("Test error: -30005"), and so do all -40xxx
        // codes.
        return when (errorCode) {
            -10012 -> ConnectException("Connection refused")
            -10009 -> SocketTimeoutException("Read timed out")
            -10002 -> IllegalArgumentException("Invalid parameter")
            -10004 -> IllegalStateException("Bad state")
            -20001 -> FileNotFoundException("File not found")
            -20007, -20008 -> IOException("IO error")
            -10019 -> SecurityException("Not authorized")
            else -> RuntimeException("Test error: $errorCode")
        }
    }
    
    /**
     * 创建HTTP错误信息
     */
    fun createHttpErrorInfo(httpCode: Int): ErrorInfo {
        // businessCode is always null, so only httpCode and the message vary between calls. The
        // context always carries mock = true.
        return ErrorHandler.handleHttpError(
            httpCode = httpCode,
            businessCode = null,
            businessMessage = "Mock HTTP $httpCode error",
            context = mapOf("operation" to "testHttpError", "mock" to true)
        )
    }
    
    /**
     * 创建异常错误信息
     */
    fun createExceptionErrorInfo(exception: Throwable): ErrorInfo {
        // The throwable is passed on unchanged, so it pairs with createExceptionForErrorCode. For
        // example, createExceptionErrorInfo(createExceptionForErrorCode(-20001)) hands a
        // FileNotFoundException to the handler.
        return ErrorHandler.handleException(
            exception = exception,
            context = mapOf("operation" to "testException", "mock" to true),
            userAction = "测试异常"
        )
    }
    
    /**
     * 创建业务错误码信息
     */
    fun createErrorCodeInfo(errorCode: Int): ErrorInfo {
        // No exception is built here; the handler gets the raw code, with a message that embeds
        // it. For example, -20003 gives "Mock error code: -20003".
        return ErrorHandler.handleErrorCode(
            errorCode = errorCode,
            technicalMessage = "Mock error code: $errorCode",
            context = mapOf("operation" to "testErrorCode", "mock" to true),
            userAction = "测试错误码"
        )
    }
}
