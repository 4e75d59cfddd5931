package compose.components

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.unit.Density
import compose.components.decorations.fastTween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Scrolls the tab strip so that a newly selected tab comes into view, centred where the strip
 * allows it.
 */
internal class TabSwitchScrollableTabData(
    private val scrollState: ScrollState,
    private val coroutineScope: CoroutineScope,
) {
    /**
     * Null until the first layout, so the first call always scrolls to the selected tab.
     */
    private var lastSelectedTab: Int? = null

    /**
     * Called after every layout pass with the positions just placed. Only a change of the selected
     * tab scrolls; [containerWidth] is the visible width of the strip when the caller knows it.
     */
    fun onLaidOut(
        density: Density,
        edgeOffset: Int,
        tabPositions: List<TabSwitchTabPosition>,
        selectedTab: Int,
        containerWidth: Int? = null,
    ) {
        if (lastSelectedTab == selectedTab) return
        // Recorded before the bounds check, so an index outside [tabPositions] is not retried
        // until the selection changes.
        lastSelectedTab = selectedTab
        val tab = tabPositions.getOrNull(selectedTab) ?: return
        val target = with(density) {
            val stripWidth = tabPositions.last().right.roundToPx() + edgeOffset
            // Without a container width the visible width is the strip minus the scroll range,
            // e.g. 1000 − 400 = 600 px.
            val visibleWidth = containerWidth?.takeIf { it > 0 } ?: (stripWidth - scrollState.maxValue)
            val centred = tab.left.roundToPx() - (visibleWidth - tab.width.roundToPx()) / 2
            // E.g. left 500, width 100, visible 600: 500 − 250 = 250, kept within 0..400.
            centred.coerceIn(0, (stripWidth - visibleWidth).coerceAtLeast(0))
        }
        if (scrollState.value != target) {
            coroutineScope.launch { scrollState.animateScrollTo(target, fastTween()) }
        }
    }
}
