/*
 * Runs the stop callback only when the drag was allowed to start, and otherwise does nothing.
 */
package compose.components.dragAndDrop

import androidx.compose.runtime.MutableState

internal class DragStopIfAllowed(
    private val stopDragging: () -> Unit,
    private val allowDragState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (allowDragState.value) {
            stopDragging()
        }
    }
}
