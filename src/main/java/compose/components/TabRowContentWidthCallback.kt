/*
 * On each layout report, writes the node's pixel width into the shared state, overwriting the
 * previous value.
 */
package compose.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates

internal class TabRowContentWidthCallback(
    private val tabRowContentWidthState: MutableState<Int>,
) : Function1<LayoutCoordinates, Unit> {
    override fun invoke(coordinates: LayoutCoordinates) {
        tabRowContentWidthState.value = coordinates.size.width
    }
}
