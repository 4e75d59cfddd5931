package components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * A callback handling the click of the button showing the copied text tooltip.
 */
internal class CopyTooltipOnClick(
    private val copiedTooltipText: String,
    private val tooltipText: MutableState<String>
) : (Offset) -> Unit {

    /**
     * Ignores the click offset, so every click anywhere on the button switches the tooltip to the
     * copied text.
     */
    override fun invoke(offset: Offset) {
        tooltipText.value = copiedTooltipText
    }
}
