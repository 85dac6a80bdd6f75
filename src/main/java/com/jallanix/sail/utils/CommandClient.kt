package com.jallanix.sail.utils

import io.nekohasekai.libbox.CoreService
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LogListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Streams what the running proxy core reports to handler, on the main thread of scope. */
class CommandClient(
    private val scope: CoroutineScope,
    private val type: ConnectionType,
    private val handler: Handler,
) {
    enum class ConnectionType { Log }

    interface Handler {
        fun onConnected() {}
        fun clearLogs() {}
        fun appendLogs(messageList: List<String>) {}
    }

    private var core: CoreService? = null
    private val listener = LogListener { line ->
        scope.launch(Dispatchers.Main) { handler.appendLogs(listOf(line)) }
    }

    /** Starts with the lines the core has written so far; does nothing when no core runs. */
    fun connect() {
        val core = Libbox.runningService() ?: return
        this.core?.removeLogListener(listener)
        this.core = core
        val lines = core.logs
        core.addLogListener(listener)
        scope.launch(Dispatchers.Main) {
            handler.onConnected()
            handler.clearLogs()
            handler.appendLogs(lines)
        }
    }

    fun disconnect() {
        core?.removeLogListener(listener)
        core = null
    }
}
