/*
 * Flips a Compose boolean state on each call, usable as a click handler.
 */
package compose.views

import androidx.compose.runtime.MutableState

internal class ExpandToggle(
    private val expandedState: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        expandedState.value = !expandedState.value
    }
}
