/*
 * Composable that wraps the caller's content in a small-shaped Surface whose colours and padding
 * switch on one flag. It also sets body2 as the text style the content inherits.
 */
package compose.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import jewel.unit
import unnamed.NEW_INDICATOR_BACKGROUND
import unnamed.NEW_INDICATOR_CONTENT_COLOR

/**
 * Small label in the "new" colours: filled when [background] is set, otherwise only its text is
 * drawn in the indicator colour.
 */
@Composable
fun Badge(background: Boolean = true, content: @Composable () -> Unit) {
    Surface(
        shape = MaterialTheme.shapes.small,
        color = if (background) NEW_INDICATOR_BACKGROUND.current else Color.Transparent,
        contentColor = if (background) NEW_INDICATOR_CONTENT_COLOR.current else NEW_INDICATOR_BACKGROUND.current,
    ) {
        CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
            // Horizontal padding of .75 unit applies only when filled, keeping the text off the
            // filled edges; unfilled, the text sits flush.
            Box(Modifier.padding(horizontal = if (background) .75.unit else 0.unit)) {
                content()
            }
        }
    }
}
