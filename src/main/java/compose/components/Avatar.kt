/*
 * Draws an avatar: a box sized to the given dp with a two-color gradient background taken from the
 * seed, in a round shape by default, with the name's initials centered on it.
 */
package compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import compose.components.decorations.roundShape
import jewel.unit

private val DEFAULT_AVATAR_SIZE = 6.unit

@Composable
fun Avatar(
    name: String,
    modifier: Modifier = Modifier,
    seed: String = name,
    textColor: Color = MaterialTheme.colors.surface,
    size: Dp = DEFAULT_AVATAR_SIZE,
    shape: Shape = roundShape
) {
    // The seed defaults to the name, so passing a different seed changes the colors without
    // changing the initials shown.
    val (fromColor, toColor) = AvatarPalette.gradient(seed)
    val initials = Avatars.initials(name)
    // The gradient is clipped to the passed shape. The font size is the dp value divided by 2.4,
    // so a 48dp avatar gets 20sp initials.
    Box(
        modifier = modifier
            .background(Brush.linearGradient(listOf(fromColor, toColor)), shape = shape)
            .size(size),
        contentAlignment = Alignment.Center
    ) {
        // Initials scale with the avatar size
        Text(
            text = initials,
            color = textColor,
            fontSize = (size.value / 2.4).sp
        )
    }
}
