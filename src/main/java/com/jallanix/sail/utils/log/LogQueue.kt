package com.jallanix.sail.utils.log

import android.util.Log
import java.util.concurrent.Executors

/** Writes JsonLogger entries to logcat in order, on one background thread. */
class LogQueue private constructor() {

    private val writer = Executors.newSingleThreadExecutor { r ->
        Thread(r, "JsonLogger").apply { isDaemon = true }
    }

    fun enqueue(entry: LogEntry) {
        writer.execute { Log.println(entry.level.priority, entry.tag, entry.jsonContent) }
    }

    companion object {
        private val shared by lazy { LogQueue() }

        @JvmStatic
        fun getInstance(): LogQueue = shared
    }
}
