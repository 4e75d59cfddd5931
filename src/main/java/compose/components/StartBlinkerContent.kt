package compose.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/**
 * Shows the start blinker inside the given box; the animation scope is unused.
 */
internal class StartBlinkerContent(
    private val boxScope: BoxScope,
) : @Composable AnimatedVisibilityScope.() -> Unit {
    @Composable
    override fun invoke(
        fastFadeInOut: AnimatedVisibilityScope,
    ) {
        StartBlinker(
            boxScope = boxScope,
        )
    }
}
