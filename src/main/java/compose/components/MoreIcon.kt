/*
 * Provides the '...' more-actions icon inside a tooltip, plus a hover ripple sized from the same
 * MORE_ICON_SIZE.
 */
package compose.components

import androidx.compose.foundation.Indication
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import compose.jewel.TooltipArea
import jewel.Icon
import jewel.unit
import jewel.icons.Icon
import jewel.icons.icon.More

/** Size of the default '...' more actions icon */
val MORE_ICON_SIZE = 3.unit

@Composable
fun MoreIcon(tooltip: String) = TooltipArea(tooltip) {
    // The 2-unit image is centered in a larger MORE_ICON_SIZE box.
    Icon(Icon.More, tooltip, imageSize = 2.unit,
        boxSize = MORE_ICON_SIZE)
}

/**
 * Unbounded ripple whose radius is half of MORE_ICON_SIZE, so it spans the icon box.
 */
@Composable
fun MoreIconHoverIndication(): Indication = ripple(false, MORE_ICON_SIZE.div(2))
