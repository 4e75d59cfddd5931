/*
 * Callable that hides a callout by setting its shared boolean state to false.
 */
package compose.views

import androidx.compose.runtime.MutableState

internal class CloseCalloutAction(private val calloutState: MutableState<Boolean>) : () -> Unit {

    override fun invoke() {
        calloutState.value = false
    }
}
