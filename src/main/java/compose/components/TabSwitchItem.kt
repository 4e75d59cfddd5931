package compose.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

/**
 * One tab of TabSwitch: [tabContent] draws the tab header in the style the tab row gives it,
 * [content] is the page shown while the tab is selected.
 */
interface TabSwitchItem {
    /**
     * Applied to the tab header or the page depending on the caller; the same Modifier instance
     * may be used by both.
     */
    val modifier: Modifier
    val badge: String?
    val tooltip: (@Composable () -> Unit)?
    val scrollable: Boolean
    val enabled: Boolean
    val contentPadding: PaddingValues
    val content: @Composable () -> Unit
    val tabContent: @Composable (TextStyle) -> Unit
}

/**
 * TabSwitchItem whose tab header is drawn by [title].
 */
data class TabSwitchItemImpl(
    val title: @Composable (TextStyle) -> Unit,
    override val modifier: Modifier = Modifier,
    override val badge: String? = null,
    override val tooltip: @Composable (() -> Unit)? = null,
    override val scrollable: Boolean = true,
    override val enabled: Boolean = true,
    override val contentPadding: PaddingValues = DefaultTabSwitchContentPadding,
    override val content: @Composable () -> Unit,
) : TabSwitchItem {
    /**
     * Returns the [title] lambda itself, so equality, which compares lambdas by reference, follows
     * [title] and a copy with a new title changes the header.
     */
    override val tabContent: @Composable (TextStyle) -> Unit
        get() = title
}
