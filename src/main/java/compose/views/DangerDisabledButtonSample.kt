/*
 * Draws one jewel Button in a row, flagged both danger and disabled.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Button

internal object DangerDisabledButtonSample {
    @Composable
    operator fun RowScope.invoke() {
        // The click lambda only prints a line to standard output.
        Button(textContent = "Button default danger disabled", onClick = { println("button clicked") }, enabled = false, danger = true)
    }
}
