/*
 * Animates a scroll state toward a selected row from its recorded offset and height; an unselected
 * row causes no scroll.
 */
package compose.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.center
import compose.components.dragAndDrop.DragInfo

internal suspend fun scrollToSelected(
    isSelected: Boolean,
    viewportSize: IntSize,
    dragInfo: DragInfo,
    viewportScrollState: ScrollState,
    positionInList: MutableState<Int>,
    height: MutableState<Int>,
) {
    if (isSelected) {
        val viewportCenter = viewportSize.center.y

        // A row above the viewport's vertical center scrolls to the top; otherwise, for example,
        // offset 700, center 300 and height 50 give 350.
        val pos = if (positionInList.value < viewportCenter) {
            0 // item near the top, scroll all way up
        } else {
            (positionInList.value - viewportCenter - height.value) // center selected tool
        }

        // The scroll is slower while dragging, at constant speed.
        val durationMillis = if (dragInfo.isDragging) 900 else 400
        viewportScrollState.animateScrollTo(pos, tween(durationMillis = durationMillis, easing = LinearEasing))
    }
}
