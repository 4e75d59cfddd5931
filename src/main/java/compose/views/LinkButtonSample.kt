/*
 * Draws one LinkButton in a row with only text and a click handler set.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import compose.components.LinkButton

internal object LinkButtonSample {
    @Composable
    operator fun RowScope.invoke() {
        // Clicking only prints a line to standard output.
        LinkButton(text = "Link button", onClick = { println("button clicked") })
    }
}
