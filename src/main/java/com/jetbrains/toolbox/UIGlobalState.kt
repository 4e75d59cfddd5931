/*
 * Holds window flags, the current modal state and a shared event stream; the suspend helpers push
 * window show, hide and dispose requests into it.
 */
package com.jetbrains.toolbox

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

class UIGlobalState constructor(
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Default,
) :
    CoroutineScope {
    var isWindowShown: Boolean = false
    var isWindowFocused: Boolean = false

    val state = MutableStateFlow<UIModalState>(UIModalState.Normal)
    /**
     * Emit never waits here: beyond four buffered events the oldest pending one is dropped, and
     * events sent with no subscriber are lost.
     */
    val events = MutableSharedFlow<UIEvent>(extraBufferCapacity = 4, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    suspend fun showWindow() {
        events.emit(UIEvent.ShowWindow)
    }

    suspend fun hideWindow() {
        events.emit(UIEvent.HideWindow)
    }

    suspend fun hideAndDisposeWindow() {
        events.emit(UIEvent.HideAndDisposeWindow)
    }
}
