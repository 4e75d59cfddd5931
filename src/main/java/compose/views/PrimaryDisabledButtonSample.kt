/*
 * Draws one jewel Button in a row, flagged primary and disabled.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Button

internal object PrimaryDisabledButtonSample {
    @Composable
    operator fun RowScope.invoke() {
        // The click lambda only prints a line.
        Button(textContent = "Button primary disabled", onClick = { println("button clicked") }, enabled = false, primary = true)
    }
}
