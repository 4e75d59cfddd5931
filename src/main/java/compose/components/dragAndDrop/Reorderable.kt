/*
 * Hosts a column of reorderable items and reports a move when a drag ends. Reorderable creates one
 * DragInfo and shares it with its children through LocalDragInfo. While that state says a drag is
 * active, it draws a floating, tilted copy of the dragged content over the column. When isDragging
 * turns false, it calls onDrop with the recorded indices.
 */
package compose.components.dragAndDrop

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import compose.components.decorations.fastTween

/**
 * The default factory gives a fresh DragInfo to content read outside any Reorderable; each
 * Reorderable provides its own instance.
 */
val LocalDragInfo: ProvidableCompositionLocal<DragInfo> = compositionLocalOf { DragInfo() }

@Composable
fun Reorderable(
    onDrop: (from: Int, to: Int) -> Unit,
    modifier: Modifier = Modifier,
    zIndex: Float = 1f,
    content: @Composable ColumnScope.() -> Unit
) {
    val state = remember { DragInfo() }
    // Set by the onGloballyPositioned callback below and read by the dragged copy's graphics layer
    // to place it.
    val globalPosition = remember { mutableStateOf(Offset.Zero) }

    CompositionLocalProvider(LocalDragInfo provides state) {
        Box(
            modifier = modifier
            .onGloballyPositioned(ReorderableWindowOffset(globalPosition))
            .zIndex(zIndex)
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) { content() }

            if (state.isDragging) {
                // These give where the pointer sits inside the dragged item, as fractions of its
                // width and height.
                val fractionX = (state.pointerOffset.x / state.draggableSize.width)
                val fractionY = (state.pointerOffset.y / state.draggableSize.height)
                // The tilt follows the drag direction only once delta exceeds 6; otherwise dir is
                // 0 and the copy stays upright.
                val dir = if (state.direction == DragDirection.Down && state.delta > 6) 1f
                else if (state.direction == DragDirection.Up && state.delta > 6) -1f
                else 0f
                // For example, grabbing at fractionX 0.8 while moving down targets (0.8 - 0.5) * 3
                // * 1 = 0.9, and a grab at the centre gives 0.
                val rot = animateFloatAsState(
                    targetValue = (fractionX - 0.5f) * 3 * dir,
                    animationSpec = fastTween()
                )

                Box(
                    modifier = Modifier
                        // Place the dragged copy under the pointer and tilt it around the grab point
                        .graphicsLayer(ReorderableDraggedGraphics(state, fractionX, fractionY, globalPosition, rot))
                        .background(MaterialTheme.colors.background)
                ) { state.draggable?.invoke() }

            }

        }

    }

    // The effect restarts each time isDragging flips; when it becomes false, equal from and to
    // indices mean nothing moved, so onDrop is skipped.
    LaunchedEffect(key1 = state.isDragging) {
        if (!state.isDragging) {
            if (state.fromIndex != state.toIndex) onDrop(state.fromIndex, state.toIndex)
        }
    }
}
