/*
 * Draws one jewel Button in a row with the primary flag set.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Button

internal object PrimaryButtonSample {
    @Composable
    operator fun RowScope.invoke() {
        // The click lambda only prints a line.
        Button(textContent = "Button primary", onClick = { println("button clicked") }, primary = true)
    }
}
