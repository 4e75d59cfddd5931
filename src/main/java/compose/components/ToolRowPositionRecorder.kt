/*
 * Layout callback that stores a row's vertical offset in its parent and its height into two shared
 * state holders.
 */
package compose.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInParent
import kotlin.math.roundToInt

private class ToolRowPositionRecorder(
    private val density: Float,
    private val positionInList: MutableState<Int>,
    private val height: MutableState<Int>,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        positionInList.value = coordinates.positionInParent().y.roundToInt()
        // The offset stays in pixels but the height is divided by density, so 96 px at density 2
        // stores 48.
        height.value = (coordinates.size.height / density).roundToInt()
    }
}
