package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Button

/**
 * A row entry whose click handler is empty, so clicking has no visible effect.
 */
internal object DangerTextButtonSample {
    @Composable
    operator fun RowScope.invoke() {
        // Sets both the text style and the danger flag to show the combined styling.
        Button(textContent = "Button danger text", onClick = {}, text = true, danger = true)
    }
}
