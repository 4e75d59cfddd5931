/*
 * Callback that empties the held project filter field.
 */
package compose.views

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

internal class ClearProjectFilterAction(
    private val projectFilterDelegate: MutableState<TextFieldValue>,
) : Function0<Unit> {
    override fun invoke() {
        // Writes only when the text is non-empty, which avoids a redundant state assignment.
        if (projectFilterDelegate.value.text.length > 0) {
            projectFilterDelegate.value = TextFieldValue("")
        }
    }
}
