/*
 * Draws TopBlinker for a given height. ComposableSingletonsScrollableColumn creates one of these
 * on each call and invokes it.
 */
package components.layout

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import compose.components.TopBlinker

/**
 * Composable lambda drawing a top blinker.
 */
internal class TopBlinkerContent :
    @Composable (BoxScope, Dp) -> Unit {

    /**
     * Calls TopBlinker with scope as its receiver through with(scope).
     */
    @Composable
    override fun invoke(
        scope: BoxScope,
        value: Dp,
    ) = with(scope) { TopBlinker(value) }
}
