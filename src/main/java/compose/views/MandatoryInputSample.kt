/*
 * Shows a text input that is marked as an error while it is empty, with an error message beside
 * it. The input's error flag and the message's visibility both come from the same remembered text,
 * so both are worked out again on each recomposition.
 */
package compose.views

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import compose.components.decorations.ErrorMessage
import jewel.Input
import jewel.unit

internal object MandatoryInputSample {
    @Composable
    operator fun RowScope.invoke() {
        // Starts empty, so the error state and the message both show on first display.
        val inputState = remember { mutableStateOf("") }
        Row(verticalAlignment = Alignment.Bottom) {
            Input(inputState.value, Modifier.alignByBaseline(), onValueChange = { inputState.value = it }, label = "Input mandatory", placeholder = "Enter a value", isError = inputState.value.isEmpty())
            Spacer(Modifier.width(0.25.unit))
            ErrorMessage(inputState.value.isEmpty(), "This field is mandatory", Modifier.padding(start = 3.5.unit))
        }
    }
}
