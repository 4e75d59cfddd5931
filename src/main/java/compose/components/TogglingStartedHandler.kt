/*
 * Sets the shared toggling flag when a toggle starts, whatever visibility value is passed.
 */
package compose.components

import androidx.compose.runtime.MutableState

internal class TogglingStartedHandler(
    private val togglingState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        togglingState.value = true
    }
}
