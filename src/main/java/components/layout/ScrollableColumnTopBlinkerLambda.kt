package components.layout

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import compose.components.TopBlinker

/**
 * Composable lambda drawing a top blinker.
 */
internal class ScrollableColumnTopBlinkerLambda :
    (BoxScope, Dp, Composer, Int) -> Unit {

    override fun invoke(
        scope: BoxScope,
        value: Dp,
        composer: Composer,
        changed: Int
    ) {
        // Compose change-tracking flags for the two parameters
        var dirty = changed
        // A zero in bits 1-3 means the caller did not know whether scope changed, so the composer
        // is asked; 4 marks changed, 2 marks same.
        if ((changed and 0xe) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if ((changed and 0x70) == 0) {
            dirty = dirty or if (composer.changed(value.value)) 32 else 16
        }
        // Skips only when both parameters are known unchanged and the composer allows skipping;
        // 0x92 is the expected pattern for that state.
        if (((dirty and 0x2db) xor 0x92) == 0 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Passes zero dp as the third argument and forwards only the two tracked flag groups.
            TopBlinker(scope, value, 0.dp, composer, (dirty and 0xe) or (dirty and 0x70), 2)
        }
    }
}
