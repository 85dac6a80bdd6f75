/*
 * Turns exceptions, raw error codes and HTTP results into ErrorInfo values, shows them to the user
 * as a toast or dialog, and sends them to Sentry. handleException and handleHttpError each reduce
 * their input to one integer code and hand it to handleErrorCode, which gets the user text, hint,
 * retry flag and type from ErrorMessageMapper. The display and reporting methods only read an
 * ErrorInfo they are given. The object keeps no mutable state between calls.
 */
package com.jallanix.sail.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.jallanix.sail.R
import com.jallanix.sail.ktx.CustomToast
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.protocol.Message

/**
 * 错误处理工具类
 */
object ErrorHandler {

    private const val TAG = "[LXHVPN]/ErrorHandler"

    /**
     * 处理异常
     *
     * @param exception 异常对象
     * @param context 上下文信息（可选）
     * @param userAction 用户操作描述（可选）
     * @return 用户友好的错误信息
     */
    fun handleException(
        exception: Throwable,
        context: Map<String, Any>? = null,
        userAction: String? = null
    ): ErrorInfo {
        // Branches are checked in order against the exception's class, so subclasses match too:
        // NumberFormatException extends IllegalArgumentException and gets -10002. Any unmatched
        // type falls to -10001.
        val errorCode = when (exception) {
            is java.net.ConnectException,
            is java.net.UnknownHostException -> -10012
            is java.net.SocketTimeoutException -> -10009
            is IllegalArgumentException -> -10002
            is IllegalStateException -> -10004
            is SecurityException -> -10019
            else -> -10001
        }

        // When the exception has no message, its toString() is used, so a bare
        // SocketTimeoutException still yields at least its class name.
        return handleErrorCode(
            errorCode = errorCode,
            technicalMessage = exception.message ?: exception.toString(),
            exception = exception,
            context = context,
            userAction = userAction
        )
    }

    /**
     * 处理错误码
     *
     * @param errorCode 错误码
     * @param technicalMessage 技术细节（可选）
     * @param exception 异常对象（可选）
     * @param context 上下文信息（可选）
     * @param userAction 用户操作描述（可选）
     * @param serverErrorId 服务端返回的错误ID（可选）
     * @return 用户友好的错误信息
     */
    fun handleErrorCode(
        errorCode: Int,
        technicalMessage: String? = null,
        exception: Throwable? = null,
        context: Map<String, Any>? = null,
        userAction: String? = null,
        serverErrorId: String? = null
    ): ErrorInfo {
        // An unknown code gets the default text, but the returned ErrorInfo still carries the
        // original errorCode, so reports keep the real code even when the message is generic.
        val errorMessage = ErrorMessageMapper.getMessage(errorCode)
            ?: ErrorMessageMapper.getDefaultMessage()

        // errorId is derived from errorCode through ErrorInfo.generateErrorId on every call.
        // serverErrorId is passed through unchanged, so both IDs can be shown or reported.
        return ErrorInfo(
            userMessage = errorMessage.message,
            actionHint = errorMessage.detail,
            canRetry = errorMessage.canRetry,
            errorCode = errorCode,
            errorType = errorMessage.type,
            technicalMessage = technicalMessage,
            exception = exception,
            context = context,
            errorId = ErrorInfo.generateErrorId(errorCode),
            serverErrorId = serverErrorId,
            userAction = userAction
        )
    }

    /**
     * 处理HTTP错误
     *
     * @param httpCode HTTP状态码
     * @param businessCode 业务错误码（可选）
     * @param businessMessage 业务错误信息（可选）
     * @param context 上下文信息（可选）
     * @param serverErrorId 服务端错误ID（可选）
     * @return 用户友好的错误信息
     */
    fun handleHttpError(
        httpCode: Int,
        businessCode: Int? = null,
        businessMessage: String? = null,
        context: Map<String, Any>? = null,
        serverErrorId: String? = null
    ): ErrorInfo {
        // 如果有业务错误码，优先使用业务错误码
        if (businessCode != null && businessCode != 0) {
            // A nonzero business code wins whatever the HTTP status is, and 0 counts as no
            // business error. On this path httpCode is neither recorded in context nor used in the
            // message.
            return handleErrorCode(
                errorCode = businessCode,
                technicalMessage = businessMessage,
                context = context,
                serverErrorId = serverErrorId
            )
        }

        // 否则根据HTTP状态码映射错误码
        val errorCode = when (httpCode) {
            // Example: 401 gives -10015, while 500 matches no branch and gives -30007.
            401 -> -10015
            // 403 shares -10019 with SecurityException in handleException, so both lead to the
            // same message and type.
            403 -> -10019
            404 -> -10005
            400 -> -30002
            else -> -30007
        }

        // businessMessage is put straight into the string, so a null value reads "HTTP 500: null".
        // httpCode is added only when context is non-null. plus builds a new map and leaves the
        // caller's map unchanged.
        return handleErrorCode(
            errorCode = errorCode,
            technicalMessage = "HTTP $httpCode: $businessMessage",
            context = context?.plus("httpCode" to httpCode),
            serverErrorId = serverErrorId
        )
    }

    /**
     * 显示错误提示（Toast）
     *
     * @param context Context
     * @param errorInfo 错误信息
     * @param showErrorId 是否显示错误ID
     */
    fun showErrorToast(context: Context, errorInfo: ErrorInfo, showErrorId: Boolean = false) {
        // With showErrorId, formatting is left to getDisplayMessage. Otherwise the hint follows
        // the message after a blank line, or is left out when null.
        val message = if (showErrorId) {
            errorInfo.getDisplayMessage(showErrorId)
        } else {
            "${errorInfo.userMessage}${errorInfo.actionHint?.let { "\n\n$it" } ?: ""}"
        }

        // The toast always uses the long duration.
        CustomToast.show(context, message, Toast.LENGTH_LONG, false)
    }

    /**
     * 显示错误对话框
     *
     * @param context Context
     * @param errorInfo 错误信息
     * @param showErrorId 是否显示错误ID
     * @param onRetry 重试回调（可选）
     * @param onDismiss 关闭回调（可选）
     */
    fun showErrorDialog(
        context: Context,
        errorInfo: ErrorInfo,
        showErrorId: Boolean = false,
        onRetry: (() -> Unit)? = null,
        onDismiss: (() -> Unit)? = null
    ) {
        // Unlike the toast, the dialog always formats its text through getDisplayMessage.
        val message = errorInfo.getDisplayMessage(showErrorId)

        val dialogBuilder = MaterialAlertDialogBuilder(context)
            .setTitle(R.string.error_title)
            .setMessage(message)

        // 根据错误类型配置按钮
        when {
            // Branches are tried in order. A retryable error with an onRetry callback lands here
            // even if its type is AUTH or PERMISSION, and without a callback it falls through to
            // the type checks. The retry button does not call onDismiss.
            errorInfo.canRetry && onRetry != null -> {
                // 可以重试的错误，显示"重试"和"取消"按钮
                dialogBuilder.setPositiveButton(context.getString(R.string.button_retry)) { _, _ ->
                    onRetry()
                }
                dialogBuilder.setNegativeButton(android.R.string.cancel) { dialog, _ ->
                    dialog.dismiss()
                    onDismiss?.invoke()
                }
            }

            // The re-login button only invokes onDismiss, so any re-login step is up to the
            // caller's callback.
            errorInfo.errorType == ErrorType.AUTH_ERROR -> {
                // 认证错误，显示"重新登录"和"取消"按钮
                dialogBuilder.setPositiveButton(context.getString(R.string.button_relogin)) { _, _ ->
                    onDismiss?.invoke()
                }
                // The cancel listener is null here, so pressing cancel does not call onDismiss.
                dialogBuilder.setNegativeButton(android.R.string.cancel, null)
            }

            // For a permission error the button first opens the settings screen and then calls
            // onDismiss.
            errorInfo.errorType == ErrorType.PERMISSION_ERROR -> {
                // 权限错误，跳转到设置页面
                dialogBuilder.setPositiveButton(context.getString(R.string.button_go_settings)) { _, _ ->
                    openAppSettings(context)
                    onDismiss?.invoke()
                }
                dialogBuilder.setNegativeButton(android.R.string.cancel, null)
            }

            else -> {
                // 其他错误，只显示"确定"按钮
                dialogBuilder.setPositiveButton(android.R.string.ok) { dialog, _ ->
                    dialog.dismiss()
                    onDismiss?.invoke()
                }
            }
        }

        dialogBuilder.show()
    }

    /**
     * 打开应用设置页面
     */
    private fun openAppSettings(context: Context) {
        // Opens the system details page for this app, chosen by a "package" URI built from the
        // context's own package name.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.fromParts("package", context.packageName, null)
        context.startActivity(intent)
    }

    /**
     * 上报错误到 Sentry
     *
     * @param errorInfo 错误信息
     */
    fun reportError(errorInfo: ErrorInfo) {
        // Building and capturing the event are wrapped together, so any failure is only logged and
        // never reaches the caller.
        try {
            val sentryEvent = SentryEvent().apply {
                message = Message().apply {
                    message = errorInfo.technicalMessage ?: errorInfo.userMessage
                }
                // AUTH_ERROR and any type not listed map to INFO, SYSTEM_ERROR maps to ERROR and
                // NETWORK_ERROR maps to WARNING.
                level = when (errorInfo.errorType) {
                    ErrorType.AUTH_ERROR -> SentryLevel.INFO
                    ErrorType.SYSTEM_ERROR -> SentryLevel.ERROR
                    ErrorType.NETWORK_ERROR -> SentryLevel.WARNING
                    else -> SentryLevel.INFO
                }
                // Tags take only strings, hence the toString calls. The typed values go into the
                // "error" context below, where null fields become empty strings or an empty map.
                tags = mapOf(
                    "errorId" to errorInfo.errorId,
                    "errorCode" to errorInfo.errorCode.toString(),
                    "errorType" to errorInfo.errorType.name,
                    "canRetry" to errorInfo.canRetry.toString()
                )
                contexts.put("error", mapOf(
                    "errorId" to errorInfo.errorId,
                    "errorCode" to errorInfo.errorCode,
                    "errorType" to errorInfo.errorType.name,
                    "userMessage" to errorInfo.userMessage,
                    "actionHint" to (errorInfo.actionHint ?: ""),
                    "canRetry" to errorInfo.canRetry,
                    "serverErrorId" to (errorInfo.serverErrorId ?: ""),
                    "timestamp" to errorInfo.timestamp,
                    "userAction" to (errorInfo.userAction ?: ""),
                    "context" to (errorInfo.context ?: emptyMap<String, Any>())
                ))
                // throwable is set only when an exception exists, so events built from a bare code
                // or HTTP status carry no stack trace.
                errorInfo.exception?.let { exception ->
                    throwable = exception
                }
            }

            Sentry.captureEvent(sentryEvent)
            // The log line is written only after captureEvent returns without throwing.
            Log.e(TAG, "<reportError> errorId=${errorInfo.errorId}, errorCode=${errorInfo.errorCode}, errorType=${errorInfo.errorType}, userMessage=${errorInfo.userMessage}, technicalMessage=${errorInfo.technicalMessage}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to report error", e)
        }
    }
}
