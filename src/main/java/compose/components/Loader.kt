/*
 * Shows an indeterminate circular progress indicator in a row, optionally followed by hint
 * content. The text overload passes its string as a Text slot to the slot overload. The slot
 * overload sizes the indicator from the current text style.
 */
package compose.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import jewel.unit

/** Circular loading indicator with optional context hint. */
@Composable
fun Loader(text: String, modifier: Modifier = Modifier, color: Color = MaterialTheme.colors.primary) {
    // An empty string becomes null content, so the spacer and hint are both skipped.
    Loader(modifier, color, content = if (text.isEmpty()) null else {
        @Composable { Text(text) }
    })
}

@Composable
fun Loader(
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colors.primary,
    content: (@Composable () -> Unit)? = null,
) {
    Row(modifier) {
        // Diameter follows the ambient font size plus 2, so 14sp text gives a 16dp indicator;
        // 0.2.unit is the stroke width.
        CircularProgressIndicator(
            Modifier.size(LocalTextStyle.current.fontSize.value.plus(2).dp), color,
            0.2.unit
        )
        if (content != null) {
            Spacer(Modifier.width(.5.unit))
            content()
        }
    }
}
