/*
 * A reusable (String) -> Unit callback that writes each string it receives into the given
 * MutableState.
 */
package compose.views

import androidx.compose.runtime.MutableState

internal class KitchenSinkInputSetter(
    private val inputState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(input: String) {
        inputState.value = input
    }
}
