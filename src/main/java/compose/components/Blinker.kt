/*
 * Draws thin gradient strips along one edge of a Box, fading between the theme's surface color and
 * transparent. Each edge function picks an alignment and a color order. The Vertical and
 * Horizontal variants turn those colors into a gradient brush along one axis. Blinker lays the
 * brush out as a Spacer whose unset dimension stretches across the box. A default zIndex of 1
 * lifts the strip above siblings that keep the default of 0.
 */
package compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.isSpecified
import jewel.unit

/**
 * Default thickness of a strip, measured along the axis of its gradient.
 */
val DEFAULT_BLINKER_SIZE = 2.5.unit

/**
 * Surface color sits at the top edge and fades to transparent downward; only height is set, so the
 * strip spans the full box width.
 */
@Composable
fun BoxScope.TopBlinker(
    height: Dp = DEFAULT_BLINKER_SIZE,
    zIndex: Float = 1f,
) = VerticalBlinker(
    Alignment.TopCenter, MaterialTheme.colors.surface, Color.Transparent,
    height = height, zIndex = zIndex,
)

/**
 * Mirror of TopBlinker: transparent at the top of the strip, surface at the box's bottom edge.
 */
@Composable
fun BoxScope.BottomBlinker(
    height: Dp = DEFAULT_BLINKER_SIZE,
    zIndex: Float = 1f,
) = VerticalBlinker(
    Alignment.BottomCenter, Color.Transparent, MaterialTheme.colors.surface,
    height = height, zIndex = zIndex,
)

@Composable
fun BoxScope.StartBlinker(
    width: Dp = DEFAULT_BLINKER_SIZE,
    zIndex: Float = 1f,
) = HorizontalBlinker(
    Alignment.CenterStart, MaterialTheme.colors.surface, Color.Transparent,
    width = width, zIndex = zIndex,
)

@Composable
fun BoxScope.EndBlinker(
    width: Dp = DEFAULT_BLINKER_SIZE,
    zIndex: Float = 1f,
) = HorizontalBlinker(
    Alignment.CenterEnd, Color.Transparent, MaterialTheme.colors.surface,
    width = width, zIndex = zIndex,
)

/**
 * Passes no width, so Blinker receives Dp.Unspecified for it and fills the width.
 */
@Composable
fun BoxScope.VerticalBlinker(
    alignment: Alignment,
    fromColor: Color,
    toColor: Color,
    height: Dp = DEFAULT_BLINKER_SIZE,
    zIndex: Float = 1f,
) = Blinker(
    alignment,
    Brush.verticalGradient(listOf(fromColor, toColor)),
    height = height,
    zIndex = zIndex,
)

/**
 * Passes no height, so the strip fills the box height.
 */
@Composable
fun BoxScope.HorizontalBlinker(
    alignment: Alignment,
    fromColor: Color,
    toColor: Color,
    width: Dp = DEFAULT_BLINKER_SIZE,
    zIndex: Float = 1f,
) = Blinker(
    alignment,
    Brush.horizontalGradient(listOf(fromColor, toColor)),
    width = width,
    zIndex = zIndex,
)

@Composable
fun BoxScope.Blinker(
    alignment: Alignment,
    brush: Brush,
    height: Dp = Dp.Unspecified,
    width: Dp = Dp.Unspecified,
    zIndex: Float = 1f,
) {
    // align comes from BoxScope, which is why every blinker is a BoxScope extension.
    var modifier = Modifier
        .align(alignment)
        .zIndex(zIndex)
        .background(brush)
    // An unspecified size fills the available space along that axis
    modifier = if (height.isSpecified) {
        modifier.height(height)
    } else {
        modifier.fillMaxHeight()
    }
    // With both sizes unspecified, the strip covers the whole box.
    modifier = if (width.isSpecified) {
        modifier.width(width)
    } else {
        modifier.fillMaxWidth()
    }
    Spacer(modifier)
}
