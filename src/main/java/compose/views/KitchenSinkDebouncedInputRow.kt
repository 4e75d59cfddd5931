/*
 * Shows a debounced text input above a line that echoes its value. Both read one remembered string
 * state, which the input's callback writes through KitchenSinkInputSetter.
 */
package compose.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import compose.components.decorations.SecondaryText
import jewel.Input
import jewel.unit

@Composable
internal fun RowScope.KitchenSinkDebouncedInputRow() {
    val textState = remember { mutableStateOf("") }

    Column {
        // The setter is remembered with textState as its key, so recomposition passes the same
        // callback instance instead of building a new one each time.
        Input(
            value = textState.value,
            onValueChange = remember(textState) { KitchenSinkInputSetter(textState) },
            debounceTimeout = 400,
            label = "Input: onInput after 400 ms",
            hint = "Value change is reporting in 400 ms after the last keystroke"
        )
        Spacer(Modifier.height(0.75.unit))

        // An empty value, as at first composition, is shown as n/a.
        SecondaryText(
            text = "value: ${textState.value.ifEmpty { "n/a" }}"
        )
    }
}
