/*
 * Function object that writes each string it receives into the given mutable state.
 */
package compose.views

import androidx.compose.runtime.MutableState

internal class SelectValueChangeHandler(private val selectedValueState: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) { selectedValueState.value = value }
}
