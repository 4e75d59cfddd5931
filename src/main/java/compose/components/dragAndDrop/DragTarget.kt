/*
 * Wraps content in a Box that, when enabled, reports drag gestures into the shared DragInfo read
 * from LocalDragInfo. Layout callbacks record the target's size and window position in remembered
 * state. On drag start, those values go to DragStartHandler along with the current index, the
 * content and an allow-drag flag; moves go to DragMoveHandler, and end or cancel clear isDragging
 * through the flag-checking stop helpers. Content sees this target's own DragTargetInfo through
 * LocalDragTargetInfo.
 */
package compose.components.dragAndDrop

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.IntSize

/**
 * The default supplies a fresh DragTargetInfo, so a read outside any DragTarget gets an unshared
 * instance rather than failing.
 */
val LocalDragTargetInfo: ProvidableCompositionLocal<DragTargetInfo> = compositionLocalOf { DragTargetInfo() }

@Composable
fun DragTarget(
    index: Int,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable (Boolean) -> Unit
) {
    val currentState: DragInfo = LocalDragInfo.current
    val currentSizeState = remember { mutableStateOf(IntSize.Zero) }
    val currentOffsetState = remember { mutableStateOf(Offset.Zero) }
    val allowDragState = remember { mutableStateOf(true) }
    // rememberUpdatedState lets the long-lived gesture handlers read the newest index and content
    // without restarting pointerInput.
    val currentIndex by rememberUpdatedState(index)
    val currentContent by rememberUpdatedState(content)

    // Remembered once per target, so the same instance is provided to content and passed to the
    // start handler on every drag.
    val dragTargetInfoState: DragTargetInfo = remember { DragTargetInfo() }

    // Remembered so the same stop lambda is handed to both the end and cancel helpers across
    // recompositions.
    val stopDragging: () -> Unit = remember {
        { currentState.isDragging = false }
    }

    val draggableModifier: Modifier =
        if(enabled) {
            modifier
            .onGloballyPositioned { coordinates: LayoutCoordinates ->
                // Set the size of the dragged item and its initial offset.
                currentSizeState.value = coordinates.size
                // Window coordinates, so dragPosition = currentOffset + pointerOffset is also in
                // window space; e.g. item at (40, 200) touched at (10, 5) starts at (50, 205).
                currentOffsetState.value = coordinates.localToWindow(Offset.Zero)
            }
            .pointerInput(Unit) {
                // Keyed on Unit, so this block is not restarted when index or content change; the
                // start handler reads their latest values when each drag begins.
                detectDragGestures(
                    onDragStart = { offset: Offset ->
                        DragStartHandler(dragTargetInfoState, currentState, currentIndex, currentOffsetState, allowDragState, currentContent, currentSizeState)(offset)
                    },
                    onDragEnd = DragStopIfAllowed(stopDragging, allowDragState),
                    onDragCancel = DragStopIfAllowedOther(stopDragging, allowDragState),
                    onDrag = DragMoveHandler(currentState, allowDragState),
                )
            }
        } else {
            // Disabled targets keep only the caller's modifier, so no position tracking or gesture
            // detection runs.
            modifier
        }

    Box(
        modifier = draggableModifier,
        contentAlignment = Alignment.TopStart,
        propagateMinConstraints = false,
    ) {
        CompositionLocalProvider(
            LocalDragTargetInfo provides dragTargetInfoState
        ) {
            // The Boolean argument is always false here, whatever the drag state.
            content(false)
        }
    }
}
