package components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow

/**
 * A callback storing the tooltip's position in the window from its layout coordinates.
 */
internal class CopyTooltipPositionTracker(
    private val popupPosition: MutableState<Offset>
) : (LayoutCoordinates) -> Unit {

    /**
     * Stores the window position, not the local one, so later pointer positions can be offset into
     * window space.
     */
    override fun invoke(coordinates: LayoutCoordinates) {
        popupPosition.value = coordinates.positionInWindow()
    }
}
