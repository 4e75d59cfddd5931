/*
 * Defines the kit's visual tokens: an 8 dp grid unit for Int and Double, light and dark Material
 * palettes, a typography scale, three corner shapes and ripple alphas. JewelTheme combines them
 * into a MaterialTheme and adds ripple and elevation-overlay locals. Only the colors switch on
 * isDark; typography and shapes are the same in both modes.
 */
package jewel

import androidx.compose.material.Colors
import androidx.compose.material.LocalElevationOverlay
import androidx.compose.material.LocalRippleConfiguration
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RippleConfiguration
import androidx.compose.material.Shapes
import androidx.compose.material.Typography
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The layout grid unit: every size and padding of the UI is a multiple of it, e.g. `2.unit` or `0.25.unit`.
 */
val Int.unit: Dp get() = (this * 8).dp

/**
 * Allows fractions of the grid: 0.5.unit is 4 dp and 3.5.unit is 28 dp.
 */
val Double.unit: Dp get() = (this * 8).dp

/**
 * In both palettes onError is separate from error; Input uses onError for its error borders and
 * messages.
 */
val lightTheme: Colors = lightColors(
    primary = Color(0xFF087CFA),
    primaryVariant = Color(0xFF0A6BD5),
    secondary = Color(0xFF167DFF),
    secondaryVariant = Color(0xFF1264CC),
    background = Color.White,
    surface = Color.White,
    error = Color(0xFFE55765),
    onPrimary = Color.White,
    onSecondary = Color.White,
    onBackground = Color(0xFF19191C),
    onSurface = Color(0xFF19191C),
    onError = Color(0xFFC7222D),
)

/**
 * The dark background and surface share one color, as do onBackground and onSurface.
 */
val darkTheme: Colors = darkColors(
    primary = Color(0xFF3574F0),
    primaryVariant = Color(0xFF2E63CC),
    secondary = Color(0xFF589DF6),
    secondaryVariant = Color(0xFF7CBAF7),
    background = Color(0xFF27282C),
    surface = Color(0xFF27282C),
    error = Color(0xFFDB5C5C),
    onPrimary = Color.White,
    onSecondary = Color.White,
    onBackground = Color(0xFFDFE1E5),
    onSurface = Color(0xFFDFE1E5),
    onError = Color(0xFFFF7E7E),
)

val monospaceFont: FontFamily = FontFamily.Monospace

/**
 * body1, body2, subtitle1, button and h6 are all 13 sp; the headings step down from 20 to 13 sp,
 * all SemiBold.
 */
private val JewelTypography = Typography(
    defaultFontFamily = FontFamily.Default,
    h1 = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold),
    h2 = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.SemiBold),
    h3 = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
    h4 = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
    h5 = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
    h6 = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
    subtitle1 = TextStyle(fontSize = 13.sp),
    subtitle2 = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium),
    body1 = TextStyle(fontSize = 13.sp),
    body2 = TextStyle(fontSize = 13.sp),
    button = TextStyle(fontSize = 13.sp),
    caption = TextStyle(fontSize = 11.sp),
    overline = TextStyle(fontSize = 10.sp),
)

/** Small secondary text: versions, hints, hotkeys. */
val Typography.body3: TextStyle get() = body2.copy(fontSize = 12.sp)

/**
 * Dialog titles use the 14 sp SemiBold h5, and dialog text uses the 13 sp body2.
 */
val Typography.dialogTitle: TextStyle get() = h5

val Typography.dialogText: TextStyle get() = body2

/**
 * small, at 4 dp, is the corner shape of Input's background and border.
 */
private val JewelShapes = Shapes(
    small = RoundedCornerShape(4.dp),
    medium = RoundedCornerShape(6.dp),
    large = RoundedCornerShape(8.dp),
)

/**
 * Material theme with the kit's light or dark palette, typography, shapes, ripple and elevation
 * overlay.
 */
@Composable
fun JewelTheme(isDark: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(
        colors = if (isDark) darkTheme else lightTheme,
        typography = JewelTypography,
        shapes = JewelShapes,
    ) {
        // A null LocalElevationOverlay turns off Material's elevation tint on dark surfaces, so
        // raised surfaces keep the palette's surface color.
        CompositionLocalProvider(
            LocalRippleConfiguration provides RippleConfiguration(JewelRippleTheme.defaultColor(), JewelRippleTheme.rippleAlpha()),
            LocalElevationOverlay provides null,
            content = content,
        )
    }
}

// The values of Material's own (private) ripple alphas.
internal val LightThemeHighContrastRippleAlpha = RippleAlpha(pressedAlpha = 0.24f, focusedAlpha = 0.24f, draggedAlpha = 0.16f, hoveredAlpha = 0.08f)
internal val LightThemeLowContrastRippleAlpha = RippleAlpha(pressedAlpha = 0.12f, focusedAlpha = 0.12f, draggedAlpha = 0.08f, hoveredAlpha = 0.04f)
/**
 * Here pressing (0.10) is fainter than focus (0.12), unlike the two light sets, where the two are
 * equal.
 */
internal val DarkThemeRippleAlpha = RippleAlpha(pressedAlpha = 0.10f, focusedAlpha = 0.12f, draggedAlpha = 0.08f, hoveredAlpha = 0.04f)
