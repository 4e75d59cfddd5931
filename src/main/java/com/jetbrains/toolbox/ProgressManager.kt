/*
 * Creates progress objects with unique ids and publishes each to progresses subscribers before
 * returning it.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class ProgressManager {

    private val myIdGenerator = AtomicInteger()
    private val _progresses = MutableSharedFlow<ActionProgress>()
    val progresses: SharedFlow<ActionProgress> = _progresses.asSharedFlow()

    suspend fun createProgress(
        taskName: String,
        type: ActionProgress.ProgressType = ActionProgress.ProgressType.NORMAL,
        cancelable: Boolean = true
    ): ActionProgress =
        ActionProgress(
            id = myIdGenerator.incrementAndGet(),
            title = taskName,
            type = type,
            cancelable = cancelable
        ).also {
            // With no subscribers this emit delivers nothing; otherwise it suspends until they
            // receive it.
            _progresses.emit(it)
        }

}
