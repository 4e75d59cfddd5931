/*
 * Draws one disabled LinkButton in a row as a sample entry.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import compose.components.LinkButton

internal object DisabledLinkButtonSample {
    @Composable
    operator fun RowScope.invoke() {
        // The click lambda only prints a line to standard output.
        LinkButton(text = "Link button disabled", onClick = { println("button clicked") }, enabled = false)
    }
}
