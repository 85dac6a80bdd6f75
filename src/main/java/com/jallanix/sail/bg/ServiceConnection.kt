package com.jallanix.sail.bg

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.jallanix.sail.constant.Status

/**
 * Reports BoxService's status to callback on the main thread: the current status at connect(),
 * then every change while connected when listenForUpdates is true.
 */
class ServiceConnection(
    private val context: Context,
    private val callback: Callback,
    private val listenForUpdates: Boolean = true,
) {
    interface Callback {
        fun onServiceStatusChanged(status: Status)
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val listener: (Status) -> Unit = { status ->
        mainHandler.post { callback.onServiceStatusChanged(status) }
    }

    fun connect() {
        if (listenForUpdates) BoxService.listeners.addIfAbsent(listener)
        listener(BoxService.status)
    }

    fun disconnect() {
        BoxService.listeners.remove(listener)
    }
}
