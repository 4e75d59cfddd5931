/*
 * Supplies row content with a text input above a caption that echoes its current value. The text
 * sits in a remembered state holder, read through a delegated property, and edits go to a handler
 * built around that same holder, so the field and the caption both read from one source.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import compose.components.decorations.SecondaryText
import jewel.Input
import jewel.unit

val InputRowContent: @Composable RowScope.() -> Unit = {
    val textStateHolder = remember { mutableStateOf("") }
    val textState by textStateHolder
    Column(
        Modifier,
        Arrangement.Top,
        Alignment.Start
    ) {
        // The handler is remembered with the holder as its key, so recompositions reuse one
        // instance unless the holder object changes.
        Input(
            textState,
            onValueChange = remember(textStateHolder) { KitchenSinkTextChangeHandler(textStateHolder) },
            placeholder = "Input: onInput",
            hint = "Value change is reporting on every keystroke"
        )
        Spacer(Modifier.height(0.75.unit))
        // Empty text becomes n/a, so an untouched field shows "value: n/a" while typed text such
        // as ab shows "value: ab".
        val value = textState.let {
            if (it.isEmpty()) "n/a" else it
        }
        SecondaryText("value: $value")
    }
}
