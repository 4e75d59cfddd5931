package compose.views.tools.installed.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import compose.components.LinkButton
import jewel.Input
import jewel.Label
import jewel.unit
import name.kropp.kotlinx.gettext.I18n

// The rows of the Configuration section.

/**
 * A checkbox showing a tool flag; without onCheckedChange it only shows the flag.
 */
@Composable
internal fun CheckboxPreference(checked: Boolean, onCheckedChange: ((Boolean) -> Unit)? = null) {
    // Passing null leaves the checkbox with no change handler, so clicks do not change it.
    Checkbox(checked, onCheckedChange)
}

/**
 * A label followed by its control on one line.
 */
@Composable
internal fun LabeledPreference(name: String, trailingContent: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Label(name)
        Spacer(Modifier.width(1.unit))
        trailingContent()
    }
}

/**
 * A text input whose text is kept by the caller; onBlur gets the text when the input loses focus.
 */
@Composable
internal fun ControlledTextInput(
    inputValue: String,
    onInputValueChange: (String) -> Unit,
    onBlur: (String) -> Unit,
    isValid: Boolean,
) {
    // This starts false, so an unfocused event that arrives before any focus never calls onBlur.
    var focused by remember { mutableStateOf(false) }
    Input(
        inputValue,
        Modifier.width(7.unit).onFocusChanged {
            // onBlur receives inputValue from the latest composition, which is the text the caller
            // holds at that time.
            if (focused && !it.isFocused) onBlur(inputValue)
            focused = it.isFocused
        },
        onValueChange = onInputValueChange,
        isError = !isValid,
    )
}

/**
 * The action that applies the tool's heap size to its other instances.
 */
@Composable
internal fun ShareXmxRow(i18n: I18n, onShareXmx: () -> Unit) {
    // This only forwards the click; what sharing does is left to onShareXmx.
    LinkButton(i18n.tr("Share the maximum heap size…"), onShareXmx)
}
