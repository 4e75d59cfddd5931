/*
 * Builds a clickable icon on top of Icon, attaching click handling, the button role and a hand
 * hover cursor to the outer box, so the hit area follows size rather than imageSize. The default
 * indication is an unbounded ripple whose radius getIndicationRadius derives from those same two
 * sizes.
 */
package jewel

import androidx.compose.foundation.Indication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp

@Composable
fun IconButton(
    imageVector: ImageVector,
    imageSize: Dp = Dp.Unspecified,
    size: Dp = Dp.Unspecified,
    contentDescription: String? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tint: Color = LocalContentColor.current.copy(alpha = LocalContentAlpha.current),
    indication: Indication? = ripple(bounded = false, radius = getIndicationRadius(size = size, imageSize = imageSize))
) {
    // Remembered so press and hover state survive recomposition; it is handed only to this
    // clickable.
    val interactionSource = remember { MutableInteractionSource() }

    Icon(
        imageVector = imageVector,
        contentDescription = contentDescription,
        imageSize = imageSize,
        boxSize = size,
        boxModifier = modifier
            .clickable(
                interactionSource = interactionSource,
                indication = indication,
                enabled = enabled,
                onClickLabel = null,
                role = Role.Button,
                onClick = onClick
            )
            .pointerHoverIcon(PointerIcon.Hand),
        tint = tint
    )
}

// Half the box size when set, otherwise half the image size.
private fun getIndicationRadius(size: Dp, imageSize: Dp) = if (!size.value.isNaN()) {
    // A 40.dp box gives a 20.dp ripple radius; Dp.Unspecified holds NaN, which is why the check
    // reads the raw value.
    size / 2
} else {
    // With size unset and a 24.dp image the radius is 12.dp; with both unset, Dp.Unspecified is
    // passed on to the ripple.
    if (!imageSize.value.isNaN()) imageSize / 2f else Dp.Unspecified
}
