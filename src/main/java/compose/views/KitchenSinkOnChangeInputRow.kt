/*
 * Shows a text input wired through the onChange parameter, with a line that echoes its value. Both
 * share one remembered string state written by KitchenSinkInputSetter.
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
internal fun RowScope.KitchenSinkOnChangeInputRow() {
    val textState = remember { mutableStateOf("") }

    Column {
        // Remembering the setter keyed on textState keeps one callback instance across
        // recompositions. Per the hint, updates arrive on focus loss or Enter, not per keystroke.
        Input(
            value = textState.value,
            onChange = remember(textState) { KitchenSinkInputSetter(textState) },
            label = "Input: onChange",
            hint = "Value change is reporting on losing focus or pressing Enter"
        )
        Spacer(Modifier.height(0.75.unit))

        // An empty value is shown as n/a.
        SecondaryText(
            text = "value: ${textState.value.ifEmpty { "n/a" }}"
        )
    }
}
