/*
 * Calls the given stop callback only while the allow-drag state is true, and otherwise does
 * nothing.
 */
package compose.components.dragAndDrop

import androidx.compose.runtime.MutableState

internal class DragStopIfAllowedOther(
    private val stopDragging: () -> Unit,
    private val allowDragState: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        if (allowDragState.value) {
            stopDragging()
        }
    }
}
