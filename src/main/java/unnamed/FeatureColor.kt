package unnamed

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Contains light and dark theme colors for a specific use.
 * If only a light color is provided, the dark color defaults to the light one.
 */
internal class FeatureColor(val light: Color, val dark: Color = light) {

  /** The current color based on the light/dark theme */
  val current: Color
    @Composable get() = if (MaterialTheme.colors.isLight) light else dark
}
