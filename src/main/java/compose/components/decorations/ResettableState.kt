package compose.components.decorations

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A state that goes back to [initial] [delayMillis] ms after it is set to another value, e.g. a
 * "clicked" flag that guards against repeated clicks. A new [key] gives a new state.
 */
@Composable
fun <T> rememberResettableState(
    initial: T,
    delayMillis: Long = 1_000L,
    key: Any? = null,
    coroutineScope: CoroutineScope = rememberCoroutineScope(),
): MutableState<T> = remember(key) { ResettableState(initial, delayMillis, coroutineScope) }

private class ResettableState<T>(
    private val initial: T,
    private val delayMillis: Long,
    private val coroutineScope: CoroutineScope,
) : MutableState<T> {
    private val state = mutableStateOf(initial)
    private var resetJob: Job? = null

    override var value: T
        get() = state.value
        set(value) {
            state.value = value
            // Cancelling restarts the full delay: set at 0 and again at 800 ms, the value resets
            // at 1800 ms.
            resetJob?.cancel()
            // Setting [initial] cancels any pending reset and schedules none.
            if (value != initial) {
                // If [coroutineScope] is cancelled before the delay ends, the value stays as set.
                resetJob = coroutineScope.launch {
                    delay(delayMillis)
                    // Writes [state] directly, so the reset neither cancels nor relaunches a job.
                    state.value = initial
                }
            }
        }

    override fun component1(): T = value

    /**
     * Goes through [value], so the returned setter also schedules the reset.
     */
    override fun component2(): (T) -> Unit = { value = it }
}
