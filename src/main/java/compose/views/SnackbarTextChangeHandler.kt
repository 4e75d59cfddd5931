/*
 * Callback that stores each edited text-field value into the shared snackbar text state.
 */
package compose.views

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

internal class SnackbarTextChangeHandler(private val snackbarText: MutableState<TextFieldValue>) : Function1<TextFieldValue, Unit> {
    override operator fun invoke(value: TextFieldValue) {
        // Stores the whole value, including selection.
        snackbarText.value = value
    }
}
