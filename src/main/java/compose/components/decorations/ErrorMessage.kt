package compose.components.decorations

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import compose.jewel.TooltipArea
import jewel.Icon
import jewel.unit
import jewel.icons.Icon
import jewel.icons.icon.Error

/**
 * An error message icon displaying message in the tooltip.
 * @param visible the visibility of the error icon.
 * @param message the message to be displayed in the tooltip.
 * @param iconSize the size of the icon.
 * @param boxSize the size of the box surrounding the icon.
 */
@Composable
fun ErrorMessage(
    visible: Boolean,
    message: String,
    modifier: Modifier = Modifier,
    iconSize: Dp = 2.unit,
    boxSize: Dp = Dp.Unspecified
) {
    // The tooltip and icon fade in and out together, so the tooltip can only be reached while the
    // error is visible.
    FastFadeInOut(visible = visible) {
        // The tooltip text uses the onError colour to stay readable on an error-coloured
        // background.
        TooltipArea(
            tooltipText = message,
            textStyle = MaterialTheme.typography.body1.copy(
                color = MaterialTheme.colors.onError
            )
        ) {
            // The modifier goes on the icon, not the tooltip area, so sizing and padding affect
            // the icon itself.
            Icon(
                Icon.Error,
                imageSize = iconSize,
                boxSize = boxSize,
                boxModifier = modifier,
                tint = MaterialTheme.colors.error
            )
        }
    }
}
