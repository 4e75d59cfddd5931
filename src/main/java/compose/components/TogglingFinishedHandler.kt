/*
 * Clears the shared toggling flag when a toggle finishes; the visibility argument is ignored.
 */
package compose.components

import androidx.compose.runtime.MutableState

internal class TogglingFinishedHandler(
    private val togglingState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        togglingState.value = false
    }
}
