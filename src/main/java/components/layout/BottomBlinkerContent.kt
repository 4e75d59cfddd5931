/*
 * Draws BottomBlinker for a given height. ComposableSingletonsScrollableColumn creates one of
 * these on each call and invokes it.
 */
package components.layout

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import compose.components.BottomBlinker

/**
 * Composable lambda drawing a bottom blinker.
 */
internal class BottomBlinkerContent :
    @Composable (BoxScope, Dp) -> Unit {

    /**
     * Calls BottomBlinker with scope as its receiver through with(scope).
     */
    @Composable
    override fun invoke(
        scope: BoxScope,
        value: Dp,
    ) = with(scope) { BottomBlinker(value) }
}
