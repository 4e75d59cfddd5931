/*
 * Callback that flips the shared text-only flag on each call.
 */
package compose.views

import androidx.compose.runtime.MutableState

internal class TextOnlyToggleHandler(private val textOnlyCheckedState: MutableState<Boolean>) : Function1<Boolean, Unit> {
    override operator fun invoke(checked: Boolean) {
        // The incoming checked value is not read.
        textOnlyCheckedState.value = !textOnlyCheckedState.value
    }
}
