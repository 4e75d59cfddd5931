package compose.components.dragAndDrop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntSize

enum class DragDirection { Up, Down, None }

/**
 * The drag in progress in a [Reorderable]: what is dragged, where it is and where it started and
 * would drop. Positions are in window coordinates, [pointerOffset] is the grab point inside the item.
 */
class DragInfo {
    /**
     * Every field is snapshot state, so composables reading it recompose when a drag updates it.
     */
    var isDragging by mutableStateOf(false)
    var draggable by mutableStateOf<(@Composable () -> Unit)?>(null)
    var draggableSize by mutableStateOf(IntSize.Zero)
    var draggableOffset by mutableStateOf(Offset.Zero)
    /**
     * Added to [draggableOffset] for the pointer position; e.g. an item at (100, 40) grabbed at
     * (10, 5) puts the pointer at (110, 45).
     */
    var pointerOffset by mutableStateOf(Offset.Zero)
    var fromIndex by mutableStateOf(0)
    var toIndex by mutableStateOf(0)
    var direction by mutableStateOf(DragDirection.None)
    var delta by mutableStateOf(0f)

    /** Where the pointer is. */
    val dragPosition: Offset get() = draggableOffset + pointerOffset
}

/**
 * The [DragTarget] around a [DragHandle]: the handle's coordinates, when the item has one.
 */
class DragTargetInfo {
    /**
     * A plain var, not state, so setting it triggers no recomposition.
     */
    var dragHandleCoords: LayoutCoordinates? = null
}
