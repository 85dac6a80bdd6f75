package com.jallanix.sail.utils

/**
 * Test hooks for forcing network failures.
 */
object DebugNetworkConfig {
    /**
     * Volatile so a flag written on one thread is seen by readers on others.
     */
    @Volatile
    var forceStrategyListFailure: Boolean = false

    @Volatile
    var forceSceneInfoFailure: Boolean = false

    @Volatile
    var forceHttpFailureForConfig: Boolean = false
}
