/*
 * Decides at drag start whether a drag may begin, storing the answer in a MutableState so later
 * handlers can read it. If it may, fills the shared drag state with the item's content, size,
 * offset, grab point and index.
 */
package compose.components.dragAndDrop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.unit.IntSize

internal class DragStartHandler(
    private val dragTargetInfoState: DragTargetInfo,
    private val currentState: DragInfo,
    private val index: Int,
    private val currentOffsetState: MutableState<Offset>,
    private val allowDragState: MutableState<Boolean>,
    private val content : @Composable (Boolean) -> Unit,
    private val currentSizeState: MutableState<IntSize>
) : (Offset) -> Unit {
    override fun invoke(pointerOffset: Offset) {
        val dragHandleCoords = dragTargetInfoState.dragHandleCoords
        // Without a drag handle the whole target is draggable
        allowDragState.value = if (dragHandleCoords == null) true else {
            // Adds the stored offset to the local pointer position so it can be compared with the
            // handle's window bounds, e.g. (10,200) plus (5,8) gives (15,208).
            val dragPointCoords = currentOffsetState.value + pointerOffset
            // A detached handle has no usable bounds, so the drag is refused.
            dragHandleCoords.isAttached && dragHandleCoords.boundsInWindow().contains(dragPointCoords)
        }
        if (allowDragState.value) {
            currentState.apply {
                isDragging = true
                // The dragged copy calls the same content with true.
                draggable = { DragTargetDraggableContent(content)() }
                draggableSize = currentSizeState.value
                draggableOffset = currentOffsetState.value
                // The grab point is kept so drop targets can add it to the offset.
                this.pointerOffset = pointerOffset
                fromIndex = index
            }
        }
    }
}
