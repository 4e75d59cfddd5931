package jewel

import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/** The ripple colour and alphas that JewelTheme provides as its RippleConfiguration. */
object JewelRippleTheme {
    // Material's default ripple colour: white for dark content on a dark theme, the content colour otherwise.
    @Composable
    fun defaultColor() = LocalContentColor.current.let { if (!MaterialTheme.colors.isLight && it.luminance() < 0.5) Color.White else it }

    @Composable
    fun rippleAlpha(): RippleAlpha {
        return when {
            // Light content colour (luminance above 0.5) on a light theme gets the high-contrast
            // alpha set.
            MaterialTheme.colors.isLight -> if (LocalContentColor.current.luminance() > 0.5) {
                LightThemeHighContrastRippleAlpha
            } else {
                LightThemeLowContrastRippleAlpha
            }

            else -> DarkThemeRippleAlpha
        }
    }
}
