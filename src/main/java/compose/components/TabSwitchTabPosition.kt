package compose.components

import androidx.compose.ui.unit.Dp

/**
 * Left edge and width of one laid-out tab, for the indicator and for scrolling the tab into view.
 */
data class TabSwitchTabPosition(val left: Dp, val width: Dp) {
    /**
     * E.g. left 12.dp and width 80.dp give 92.dp.
     */
    val right: Dp get() = left + width
}
