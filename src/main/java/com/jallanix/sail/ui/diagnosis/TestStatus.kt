/*
 * States a diagnostic test can be in, from waiting to final outcome.
 */
package com.jallanix.sail.ui.diagnosis

enum class TestStatus {
    PENDING,
    TESTING,
    SUCCESS,
    WARNING,
    ERROR
}
