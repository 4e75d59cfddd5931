/*
 * Draws the inner snackbar content with the content color set to the theme's onSurface and full
 * opacity, replacing whatever color and alpha the caller provides.
 */
package compose.components.snackbars

import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

internal class OnSurfaceSnackbarContent(
    private val snackbarData: SnackbarData
) {
    @Composable
    operator fun invoke() {
        CompositionLocalProvider(
            LocalContentColor provides MaterialTheme.colors.onSurface,
            LocalContentAlpha provides 1f
        ) { SnackbarContentInner(snackbarData) }
    }
}
