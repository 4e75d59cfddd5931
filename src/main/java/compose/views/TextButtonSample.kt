/*
 * Draws one jewel Button in a row with the text flag set.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Button

internal object TextButtonSample {
    @Composable
    operator fun RowScope.invoke() {
        // Clicking only prints a line.
        Button(textContent = "Button text", onClick = { println("button clicked") }, text = true)
    }
}
