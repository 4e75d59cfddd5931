/*
 * A tab switch item whose header is a plain text label: the remaining values pass through the
 * TabSwitchItem interface unchanged, and the header renders title in whatever TextStyle the caller
 * supplies.
 */
package compose.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

data class TabSwitchItemTitleImpl(
    val title: String,
    override val modifier: Modifier = Modifier,
    override val badge: String? = null,
    override val tooltip: @Composable (() -> Unit)? = null,
    override val scrollable: Boolean = true,
    override val enabled: Boolean = true,
    override val contentPadding: PaddingValues = DefaultTabSwitchContentPadding,
    override val content: @Composable () -> Unit,
) : TabSwitchItem {

    /**
     * The getter builds a new lambda on each read, so the caller chooses the style while this item
     * only supplies the title text.
     */
    override val tabContent: @Composable (TextStyle) -> Unit
        get() = @Composable { textStyle: TextStyle ->
            Text(
                text = title,
                style = textStyle
            )
        }
}
