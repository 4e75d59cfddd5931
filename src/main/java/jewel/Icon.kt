/*
 * Draws a vector icon centered inside a surrounding box, so the laid-out area (the box) can be
 * sized and modified separately from the drawn image.
 */
package jewel

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp

@Composable
fun Icon(
    imageVector: ImageVector,
    contentDescription: String? = null,
    imageSize: Dp = Dp.Unspecified,
    boxSize: Dp = Dp.Unspecified,
    boxModifier: Modifier = Modifier,
    imageModifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current.copy(alpha = LocalContentAlpha.current)
) {
    // Both sizes default to Dp.Unspecified, which size() leaves unconstrained, so the box wraps
    // the image unless boxSize is given.
    Box(
        modifier = boxModifier.size(boxSize),
        contentAlignment = Alignment.Center
    ) {
        // The default tint is the ambient content color with the ambient content alpha applied.
        androidx.compose.material.Icon(
            imageVector = imageVector,
            contentDescription = contentDescription,
            modifier = imageModifier.size(imageSize),
            tint = tint
        )
    }
}
