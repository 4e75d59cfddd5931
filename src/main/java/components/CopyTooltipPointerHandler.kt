/*
 * Hides the copy tooltip once the pointer leaves the parent. Each pointer event becomes one point,
 * which is checked against the shared parentBounds state. The default text and the job, visibility
 * and text states are passed along with it.
 */
package components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import kotlinx.coroutines.Job

/**
 * A `PointerEvent` handler that hides the tooltip if the cursor is not hovering
 * over the parent bounds.
 */
internal class CopyTooltipPointerHandler(
    private val popupPosition: MutableState<Offset>,
    private val parentBounds: MutableState<Rect>,
    private val defaultTooltipText: String,
    private val showingJob: MutableState<Job?>,
    private val isVisible: MutableState<Boolean>,
    private val tooltipText: MutableState<String>
) : (AwaitPointerEventScope, PointerEvent) -> Unit {

    /**
     * The point checked is popupPosition's position plus the event's position. popupPosition is
     * the state that CopyTooltipPositionTracker fills with the popup's position in the window.
     */
    override fun invoke(
        scope: AwaitPointerEventScope,
        event: PointerEvent
    ) = parentBounds.hideIfNotHovered(
            defaultTooltipText,
            showingJob,
            isVisible,
            tooltipText,
            popupPosition.position + event.position
        )
}
