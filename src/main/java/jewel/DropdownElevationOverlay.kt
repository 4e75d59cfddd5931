/*
 * Elevation overlay that ignores the given color and elevation and returns the current
 * DIALOG_BACKGROUND value, giving one flat background at every elevation.
 */
package jewel

import androidx.compose.material.ElevationOverlay
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import unnamed.DIALOG_BACKGROUND

object DropdownElevationOverlay : ElevationOverlay {
    @Composable
    override fun apply(
        color: Color,
        elevation: Dp
    ): Color {
        return DIALOG_BACKGROUND.current
    }
}
