package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Button

internal object KitchenSink3 {
    @Composable
    operator fun RowScope.invoke() {
        // Sets both danger and destructive flags together to show the combined styling.
        Button(text = "Button danger text", onClick = {}, danger = true, destructive = true)
    }
}
