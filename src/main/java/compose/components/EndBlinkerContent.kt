/*
 * Draws the end blinker with the stored box scope as receiver, as content for an
 * animated-visibility block.
 */
package compose.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

internal class EndBlinkerContent(
    private val boxScope: BoxScope,
) {
    @Composable
    operator fun invoke(
        fastFadeInOut: AnimatedVisibilityScope,
    ) {
        with(boxScope) {
            EndBlinker()
        }
    }
}
