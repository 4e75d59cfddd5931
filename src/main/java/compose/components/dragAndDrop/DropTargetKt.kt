/*
 * Wraps content in a box that, during a drag, checks its window bounds on each global positioning.
 * It claims the drop index when the drag point lies inside. Content gets true while this target
 * holds the drop index.
 */
@file:JvmName("DropTargetKt")

package compose.components.dragAndDrop

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned

@Composable
fun DropTarget(
    index: Int,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable (isInBound: Boolean) -> Unit,
) {
    val dragInfo = LocalDragInfo.current
    // Window drag point, e.g. offset (0,300) plus grab point (20,15) gives (20,315).
    val dragPosition = dragInfo.draggableOffset + dragInfo.pointerOffset
    val isCurrentDropTarget = enabled && dragInfo.isDragging
    // Keyed on the drag position so the callback is rebuilt with the latest point as the drag
    // moves.
    val targetBounds = remember(dragPosition, dragInfo, index) {
        { layoutCoordinates: LayoutCoordinates ->
            val bounds = layoutCoordinates.boundsInWindow()
            if (bounds.contains(dragPosition)) {
                dragInfo.toIndex = index
            }
            Unit
        }
    }

    // The listener is attached only during a drag, so idle targets never write toIndex.
    Box(modifier = if (isCurrentDropTarget) {
        modifier.onGloballyPositioned(targetBounds)
    } else modifier, contentAlignment = Alignment.TopStart) {
        content(isCurrentDropTarget && enabled && dragInfo.toIndex == index)
    }
}
