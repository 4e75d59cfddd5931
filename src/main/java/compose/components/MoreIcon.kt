package compose.components

import androidx.compose.foundation.Indication
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.runtime.Composable
import compose.jewel.TooltipArea
import jewel.Icon
import jewel.getUnit
import jewel.icons.Icon
import jewel.icons.icon.More

/** Size of the default '...' more actions icon */
val MORE_ICON_SIZE = getUnit(3)

@Composable
fun MoreIcon(tooltip: String) = TooltipArea(tooltip) {
    // The tooltip text doubles as the icon's content description.
    Icon(Icon.More, tooltip, paddings = getUnit(2),
        size = MORE_ICON_SIZE)
}

/**
 * Unbounded ripple with a radius of half the icon size, so the ripple stays within the icon's
 * footprint.
 */
@Composable
fun MoreIconHoverIndication(): Indication = rememberRipple(false, MORE_ICON_SIZE.div(2))
