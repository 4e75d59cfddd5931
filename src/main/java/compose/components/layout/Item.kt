package compose.components.layout

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import jewel.unit
import unnamed.APP_HORIZONTAL_PADDING

private val VERTICAL_PADDING = 1.unit
private val HORIZONTAL_PADDING = APP_HORIZONTAL_PADDING

/**
 * Horizontal and vertical insets shared by items that use the default padding.
 */
val DefaultItemContentPadding = PaddingValues(HORIZONTAL_PADDING, VERTICAL_PADDING)

private val ItemTitleIconSize = 1.5.unit

@Composable
fun ItemHorizontalDelimiter() {
    // Fixed horizontal gap placed between neighbouring parts of an item.
    Spacer(Modifier.width(0.5.unit))
}

/**
 * Lays out the first child of [content] in a square of exactly [size].
 */
@Composable
fun Resizer(size: Dp, content: @Composable () -> Unit) {
    Layout(
        content,
        measurePolicy = object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints
            ): MeasureResult {
                // Rounds once so width and height match exactly; the incoming constraints are
                // ignored, so the square keeps this size even inside a smaller parent.
                val constrainedSize = size.roundToPx()
                val constraint = Constraints.fixed(constrainedSize, constrainedSize)
                // first() throws NoSuchElementException when content emits no child; any children
                // after the first are never measured or placed.
                val placeable = measurables.first().measure(constraint)
                return layout(
                    constraint.maxWidth,
                    constraint.maxHeight,
                    placementBlock = { placeable.place(0, 0) }
                )
            }
        }
    )
}
