/*
 * Tracks the progress of one action as two StateFlows: a completion fraction and a ProgressState
 * holding the title, type, total, error and the cancel and close flags. The step counter lives in
 * an AtomicLong, while the total lives in the state. Most mutators call onProgress afterwards to
 * republish the fraction. Suspending waiters watch the cancel and close flags, which are set by
 * cancel and close.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.i18n
import java.io.Closeable
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

class ActionProgress(val id: Int, title: String, type: ProgressType, cancelable: Boolean) : Closeable {
    enum class ProgressType {
        NORMAL, INDETERMINATE, INFERIOR, HIDDEN
    }

    private val _value = MutableStateFlow(0.0f)
    val value = _value.asStateFlow()
    private val _state =
        MutableStateFlow(ProgressState(title = title, type = type, totalSteps = 1, isCancelable = cancelable))
    val state = _state.asStateFlow()

    /**
     * The counter is kept outside the state so advance can add to it atomically.
     */
    private val myCurrent = AtomicLong(0)

    val currentStep: Long
        get() = myCurrent.get()

    val totalSteps: Long
        get() = state.value.totalSteps

    fun cancel() {
        _state.update { state: ProgressState ->
            state.copy(title = i18n.tr("Cancelling…"), isCanceled = true)
        }
    }

    /**
     * hide does not call onProgress, so value keeps its last fraction.
     */
    fun hide() {
        myCurrent.set(0)
        _state.update { state: ProgressState ->
            state.copy(type = ProgressType.HIDDEN, totalSteps = 0)
        }
    }

    /**
     * The counter is zeroed and title, type, total and cancelability are replaced in a single
     * update, then the fraction is republished.
     */
    fun reset(type: ProgressType, totalSteps: Long, title: String, cancelable: Boolean = true) {
        Logger.info("Progress: $title")
        myCurrent.set(0)
        _state.update { state: ProgressState ->
            state.copy(title = title, type = type, totalSteps = totalSteps, isCancelable = cancelable)
        }
        onProgress()
    }

    fun update(title: String, cancelable: Boolean = true) {
        Logger.info("Progress: $title")
        _state.update { state: ProgressState -> state.copy(title = title, isCancelable = cancelable) }
        onProgress()
    }

    fun totalSteps(totalSteps: Int) {
        totalSteps(totalSteps.toLong())
    }

    /**
     * Non-positive totals are ignored, and the previous total stays.
     */
    fun totalSteps(totalSteps: Long) {
        if (totalSteps > 0) {
            _state.update { state: ProgressState -> state.copy(totalSteps = totalSteps) }
            onProgress()
        }
    }

    /**
     * The counter is clamped to the total. For example, with total 10 and current 8, advance(5)
     * reaches 13 and is set back to 10, giving 1.0.
     */
    fun advance(steps: Long) {
        if (steps > 0) {
            val current = myCurrent.addAndGet(steps)
            if (current > totalSteps) {
                myCurrent.set(totalSteps)
            }
            onProgress()
        }
    }


    fun error(error: String) {
        _state.update { state: ProgressState -> state.copy(error = error) }
        onProgress()
    }

    private fun onProgress() {
        // For example, current 3 of total 4 emits 0.75. StateFlow drops a value equal to the
        // current one.
        _value.tryEmit(1.0f * myCurrent.get() / totalSteps)
    }

    /**
     * takeWhile finishes at the first state that is canceled or closed. If closing came first,
     * block is skipped.
     */
    suspend fun onCanceled(block: suspend () -> Unit) {
        // wait until the progress gets canceled or closed
        state.takeWhile { !it.isCanceled && !it.isClosed }.collect()
        if (!state.value.isCanceled) return

        block()
    }

    /**
     * Returns once close has been called, immediately if it already was.
     */
    suspend fun awaitFinish() {
        state.takeWhile { !it.isClosed }.collect()
    }

    /**
     * Only the flag is set. Title, steps and fraction are left as they were.
     */
    override fun close() {
        _state.update { state: ProgressState ->
            state.copy(isClosed = true)
        }
    }
}
