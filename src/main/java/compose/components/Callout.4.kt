package compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import unnamed.POPUP_BACKGROUND

private val DefaultArrowWidth = 4.dp

@Composable
private fun Arrow(
    direction: ArrowDirection,
    modifier: Modifier = Modifier,
    invert: Boolean = false,
    width: Dp = DefaultArrowWidth
) {
    // The width is truncated to whole dp, and the short side uses integer division. For example,
    // 4.dp gives a 4×2 box and 5.dp gives 5×2.
    val intWidth = width.value.toInt()
    val size = when (direction) {
        ArrowDirection.ToBottom -> IntSize(intWidth, intWidth / 2)
        ArrowDirection.ToRight -> IntSize(intWidth / 2, intWidth)
    }

    Box(
        modifier = modifier
            .let {
                // The rotation comes before the background, so the shape is drawn turned 180°,
                // pointing up or left instead. Layout size is unchanged.
                if (invert) {
                    it.rotate(180f)
                } else {
                    it
                }
            }
            .background(POPUP_BACKGROUND.current, ArrowShape(direction))
            .size(size.width.dp, size.height.dp)
    )
}

@Composable
private fun TopArrow(
    modifier: Modifier = Modifier,
    invert: Boolean = false,
    width: Dp = DefaultArrowWidth
) {
    // Inset by the arrow's width, so the arrow sits one width in from the start edge.
    Row(
        modifier = modifier.padding(horizontal = width),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Arrow(
            direction = ArrowDirection.ToBottom,
            invert = invert,
            width = width
        )
    }
}

@Composable
private fun StartArrow(
    modifier: Modifier = Modifier,
    invert: Boolean = false,
    width: Dp = DefaultArrowWidth
) {
    // Inset by the arrow's width, so the arrow sits one width below the top edge.
    Column(
        modifier = modifier.padding(vertical = width),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Arrow(
            direction = ArrowDirection.ToRight,
            invert = invert,
            width = width
        )
    }
}
