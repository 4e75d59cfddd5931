/*
 * Handles each drag movement while dragging is allowed: it consumes the pointer event, records the
 * vertical direction and size of the step, and shifts the dragged item's offset by the drag
 * amount.
 */
package compose.components.dragAndDrop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.math.abs

internal class DragMoveHandler(
    private val currentState: DragInfo,
    private val allowDragState: MutableState<Boolean>
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change : PointerInputChange, dragAmount : Offset) {
        if (allowDragState.value) {
            change.consume()
            // Vertical step since the previous event, e.g. y 100 to 94 gives -6, so the direction
            // is Up and the delta is 6.
            val delta = change.position.y - change.previousPosition.y
            currentState.direction = when {
                delta > 0 -> DragDirection.Down
                delta < 0 -> DragDirection.Up
                else -> DragDirection.None
            }
            currentState.delta = abs(delta)
            currentState.draggableOffset += Offset(dragAmount.x, dragAmount.y)
        }
    }
}
