package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * A null delay runs the task immediately; otherwise it waits that many milliseconds.
 */
private suspend fun CoroutineScope.runTaskAfterDelay(initialDelay: Long?, task: suspend () -> Unit) {
    if (initialDelay != null) {
        delay(initialDelay)
    }
    task()
}
