package components.layout

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import compose.components.BottomBlinker

/**
 * Composable lambda drawing a bottom blinker.
 */
internal class ScrollableColumnBottomBlinkerLambda :
    (BoxScope, Dp, Composer, Int) -> Unit {

    override fun invoke(
        scope: BoxScope,
        value: Dp,
        composer: Composer,
        changed: Int
    ) {
        // Compose change-tracking flags for the two parameters
        var dirty = changed
        // Fills unknown change bits by asking the composer; 32 marks value as changed, 16 as same.
        if ((changed and 0xe) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if ((changed and 0x70) == 0) {
            dirty = dirty or if (composer.changed(value.value)) 32 else 16
        }
        // When both parameter flags say unchanged and skipping is allowed, recomposition is
        // skipped entirely.
        if (((dirty and 0x2db) xor 0x92) == 0 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Mirrors the top blinker call, passing zero dp and only the scope and value flag
            // groups.
            BottomBlinker(scope, value, 0.dp, composer, (dirty and 0xe) or (dirty and 0x70), 2)
        }
    }
}
