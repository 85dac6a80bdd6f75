/*
 * Turns integer error codes into localized ErrorMessage values, each carrying a message, a detail
 * hint, a retry flag and an ErrorType. The code table is a lazily built, read-only map keyed by
 * the negative code, and getMessage is a plain lookup into it that yields null for any code the
 * table lacks. getDefaultMessage builds a fresh fallback on every call, so callers typically try
 * getMessage first and fall back to it when the result is null. Both paths pull strings from the
 * context returned by AppContextUtil.getContext(), so that context must be available before either
 * method is called.
 */
package com.jallanix.sail.utils

import com.jallanix.sail.R

/**
 * 错误码映射工具类
 * 功能：将错误码映射为带有详细提示的ErrorMessage
 */
object ErrorMessageMapper {
    
    // 错误码映射表：延迟初始化，使用 context 获取本地化字符串
    private val errorMessages: Map<Int, ErrorMessage> by lazy {
        // The table is built once, on the first lookup, so AppContextUtil.getContext() must be ready by
        // then. The strings are resolved in the locale active at that moment, and later locale
        // changes do not refresh them. Kotlin's default lazy is synchronized, so concurrent first
        // calls build the map only once. If building throws, nothing is cached and the next access
        // tries again.
        val context = AppContextUtil.getContext()
        // Entries are grouped by leading digit: -1xxxx for general errors, -2xxxx for file errors,
        // -3xxxx for HTTP and -4xxxx for the connection object. Within a group the keys are not
        // kept in numeric order (-10019 comes before -10016, and -30010 before -30007), which has
        // no effect because lookup is by key. Numbers skipped inside a range, such as -10007 or
        // -20004, have no entry. With mapOf a repeated key would keep only its last pair, so any
        // new code needs a value not already used here.
        mapOf(
        // 通用错误码
        -10001 to ErrorMessage(
            message = context.getString(R.string.err_unknown),
            detail = context.getString(R.string.err_unknown_hint),
            canRetry = true,
            type = ErrorType.UNKNOWN_ERROR
        ),
        -10002 to ErrorMessage(
            message = context.getString(R.string.err_invalid_param),
            detail = context.getString(R.string.err_invalid_param_hint),
            canRetry = false,
            type = ErrorType.VALIDATION_ERROR
        ),
        -10003 to ErrorMessage(
            message = context.getString(R.string.err_unsupported),
            detail = context.getString(R.string.err_unsupported_hint),
            canRetry = false,
            type = ErrorType.SYSTEM_ERROR
        ),
        -10004 to ErrorMessage(
            message = context.getString(R.string.err_bad_state),
            detail = context.getString(R.string.err_bad_state_hint),
            canRetry = false,
            type = ErrorType.SYSTEM_ERROR
        ),
        -10005 to ErrorMessage(
            message = context.getString(R.string.err_not_found),
            detail = context.getString(R.string.err_not_found_hint),
            canRetry = false,
            type = ErrorType.RESOURCE_ERROR
        ),
        -10006 to ErrorMessage(
            message = context.getString(R.string.err_no_memory),
            detail = context.getString(R.string.err_no_memory_hint),
            canRetry = false,
            type = ErrorType.SYSTEM_ERROR
        ),
        -10009 to ErrorMessage(
            message = context.getString(R.string.err_timeout),
            detail = context.getString(R.string.err_timeout_hint),
            canRetry = true,
            type = ErrorType.NETWORK_ERROR
        ),
        -10012 to ErrorMessage(
            message = context.getString(R.string.err_network),
            detail = context.getString(R.string.err_network_hint),
            canRetry = true,
            type = ErrorType.NETWORK_ERROR
        ),
        -10013 to ErrorMessage(
            message = context.getString(R.string.err_service),
            detail = context.getString(R.string.err_service_hint),
            canRetry = true,
            type = ErrorType.SYSTEM_ERROR
        ),
        -10015 to ErrorMessage(
            message = context.getString(R.string.err_token_invalid),
            detail = context.getString(R.string.err_token_invalid_hint),
            canRetry = false,
            type = ErrorType.AUTH_ERROR
        ),
        -10019 to ErrorMessage(
            message = context.getString(R.string.err_not_authorized),
            detail = context.getString(R.string.err_not_authorized_hint),
            canRetry = false,
            type = ErrorType.AUTH_ERROR
        ),
        -10016 to ErrorMessage(
            message = context.getString(R.string.err_system),
            detail = context.getString(R.string.err_system_hint),
            canRetry = false,
            type = ErrorType.SYSTEM_ERROR
        ),
        -10022 to ErrorMessage(
            message = context.getString(R.string.err_json_read),
            detail = context.getString(R.string.err_json_read_hint),
            canRetry = false,
            type = ErrorType.SYSTEM_ERROR
        ),
        
        // 文件相关错误码
        -20001 to ErrorMessage(
            message = context.getString(R.string.err_file_not_exist),
            detail = context.getString(R.string.err_file_not_exist_hint),
            canRetry = false,
            type = ErrorType.RESOURCE_ERROR
        ),
        -20002 to ErrorMessage(
            message = context.getString(R.string.err_file_already_exist),
            detail = context.getString(R.string.err_file_already_exist_hint),
            canRetry = false,
            type = ErrorType.VALIDATION_ERROR
        ),
        -20003 to ErrorMessage(
            message = context.getString(R.string.err_file_open),
            detail = context.getString(R.string.err_file_open_hint),
            canRetry = false,
            type = ErrorType.RESOURCE_ERROR
        ),
        -20007 to ErrorMessage(
            message = context.getString(R.string.err_file_read),
            detail = context.getString(R.string.err_file_read_hint),
            canRetry = false,
            type = ErrorType.RESOURCE_ERROR
        ),
        -20008 to ErrorMessage(
            message = context.getString(R.string.err_file_write),
            detail = context.getString(R.string.err_file_write_hint),
            canRetry = false,
            type = ErrorType.RESOURCE_ERROR
        ),
        
        // HTTP相关错误码
        -30001 to ErrorMessage(
            message = context.getString(R.string.err_http_url),
            detail = context.getString(R.string.err_http_url_hint),
            canRetry = false,
            type = ErrorType.SYSTEM_ERROR
        ),
        -30002 to ErrorMessage(
            message = context.getString(R.string.err_http_param),
            detail = context.getString(R.string.err_http_param_hint),
            canRetry = false,
            type = ErrorType.VALIDATION_ERROR
        ),
        -30005 to ErrorMessage(
            message = context.getString(R.string.err_http_connect),
            detail = context.getString(R.string.err_http_connect_hint),
            canRetry = true,
            type = ErrorType.NETWORK_ERROR
        ),
        -30010 to ErrorMessage(
            message = context.getString(R.string.err_http_no_response),
            detail = context.getString(R.string.err_http_no_response_hint),
            canRetry = true,
            type = ErrorType.NETWORK_ERROR
        ),
        -30007 to ErrorMessage(
            message = context.getString(R.string.err_http_resp_code),
            detail = context.getString(R.string.err_http_resp_code_hint),
            canRetry = true,
            type = ErrorType.SERVER_ERROR
        ),
        -30008 to ErrorMessage(
            message = context.getString(R.string.err_http_json_parse),
            detail = context.getString(R.string.err_http_json_parse_hint),
            canRetry = true,
            type = ErrorType.SERVER_ERROR
        ),
        
        // 连接对象错误码
        -40001 to ErrorMessage(
            message = context.getString(R.string.err_connobj_subscribe_cmd),
            detail = context.getString(R.string.err_connobj_subscribe_cmd_hint),
            canRetry = true,
            type = ErrorType.NETWORK_ERROR
        ),
        -40002 to ErrorMessage(
            message = context.getString(R.string.err_connobj_no_frame),
            detail = context.getString(R.string.err_connobj_no_frame_hint),
            canRetry = true,
            type = ErrorType.NETWORK_ERROR
        ),
        -40003 to ErrorMessage(
            message = context.getString(R.string.err_connobj_stream_offline),
            detail = context.getString(R.string.err_connobj_stream_offline_hint),
            canRetry = true,
            type = ErrorType.NETWORK_ERROR
        )
    )
    }
    
    /**
     * 根据错误码获取友好错误信息
     * @param errorCode 错误码
     * @return 包含用户友好消息、详细提示、是否可重试、错误类型的ErrorMessage；未映射的错误码返回null
     */
    fun getMessage(errorCode: Int): ErrorMessage? {
        // The first call to this method forces the lazy table to be built, so it can throw if the
        // context or a string resource is not ready. After that, each call is a single hash
        // lookup. A code with no entry, for example -10007 or any positive number, returns null
        // and never the default. That leaves the caller to decide whether to use getDefaultMessage
        // instead.
        return errorMessages[errorCode]
    }
    
    /**
     * 获取默认错误信息
     */
    fun getDefaultMessage(): ErrorMessage {
        // The context is fetched on every call instead of reusing the cached table, so these
        // strings follow the locale active at call time. The cached -10001 entry keeps whichever
        // locale was active when the table was first built. Each call also returns a new
        // ErrorMessage object.
        val context = AppContextUtil.getContext()
        // The text matches the -10001 entry because it uses the same err_unknown and
        // err_unknown_hint resources. The flags differ, though: canRetry is false here but true
        // for -10001. A UI that shows a retry option based on canRetry will therefore treat an
        // unmapped code differently from an explicit -10001.
        return ErrorMessage(
            message = context.getString(R.string.err_unknown),
            detail = context.getString(R.string.err_unknown_hint),
            canRetry = false,
            type = ErrorType.UNKNOWN_ERROR
        )
    }
}
