/*
 * Clears a blocking overlay's displayed flag when the effect is disposed; a null state does
 * nothing.
 */
package jewel

import androidx.compose.runtime.DisposableEffectResult

class BlockingOverlayDisposeResult(
    private val blockingOverlayState: BlockingOverlayState?,
) : DisposableEffectResult {
    override fun dispose() {
        blockingOverlayState?.let { it.displayed = false }
    }

}
