package compose.components.form

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Handler for text changes in path input
 */
class PathInputTextHandler(
    private val pathState: MutableState<TextFieldValue>
) : (TextFieldValue) -> Unit {
    override fun invoke(value: TextFieldValue) {
        // Stores every edit as given, selection included, with no sanitizing; cleanup happens only
        // when Enter is pressed.
        pathState.value = value
    }
}
