/*
 * Draws a clear icon button, tinted with the placeholder colour, whose click sets the text field
 * to empty.
 */
package compose.views.settings.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue

import jewel.IconButton
import jewel.unit
import jewel.icons.Icon
import jewel.icons.icon.Clear

@Composable
internal fun ClearButton(
  onValueChange: (TextFieldValue) -> Unit,
  placeholderColor: Color,
) {
  // Remembering the click lambda keyed on onValueChange keeps the same lambda across
  // recompositions until the callback changes.
  IconButton(
    Icon.Clear,
    1.5.unit,
    2.unit,
    "Clear",
    remember(onValueChange) { { onValueChange(TextFieldValue("")) } },
    tint = placeholderColor,
  )
}
