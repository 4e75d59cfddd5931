/*
 * Draws two markers for new items: a text label on a small-shaped surface and a bare dot. Both
 * fill with NEW_INDICATOR_BACKGROUND, so they share one color, and the label's text takes its
 * color from NEW_INDICATOR_CONTENT_COLOR through the surface.
 */
package compose.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.demo.LocalI18n
import jewel.unit
import unnamed.NEW_INDICATOR_BACKGROUND
import unnamed.NEW_INDICATOR_CONTENT_COLOR

@Composable
fun NewLabel(
    modifier: Modifier = Modifier,
    text: String = LocalI18n.current.tr("New"),
) {
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.small,
        color = NEW_INDICATOR_BACKGROUND.current,
        contentColor = NEW_INDICATOR_CONTENT_COLOR.current,
    ) {
        // The Text below sets no style of its own, so it picks up body2 from this local.
        CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
            Text(
                text = text,
                modifier = Modifier.padding(
                    horizontal = .75.unit,
                    vertical = .25.unit,
                ),
            )
        }
    }
}

@Composable
fun NewIndicator(modifier: Modifier = Modifier) {
    // The size is added after the caller's modifier, and a 50 percent corner on this square turns
    // the dot into a circle.
    Surface(
        modifier = modifier.size(1.unit),
        shape = MaterialTheme.shapes.small.copy(CornerSize(50)),
        color = NEW_INDICATOR_BACKGROUND.current,
        content = {}
    )
}
