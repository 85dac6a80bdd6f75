package com.jallanix.sail.constant

/** State of the VPN service, as MainActivity.serviceStatus reports it. */
enum class Status {
    Stopped,
    Starting,
    Started,
    Stopping,
}
