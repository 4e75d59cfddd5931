package components.layout

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

/**
 * Holds single shared lambda instances so each recomposition reuses the same objects: the default
 * blinkers of VerticalScrollable.
 */
internal object ComposableSingletonsScrollableColumn {

    /**
     * A shared lambda drawing the top blinker.
     */
    val defaultTopBlinker: @Composable BoxScope.(Dp) -> Unit = { TopBlinkerContent()(this, it) }

    /**
     * A shared lambda drawing the bottom blinker.
     */
    val defaultBottomBlinker: @Composable BoxScope.(Dp) -> Unit = { BottomBlinkerContent()(this, it) }
}
