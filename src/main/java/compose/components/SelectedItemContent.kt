/*
 * Adapts a tab item into a no-argument composable that renders that item's content.
 */
package compose.components

import androidx.compose.runtime.Composable

internal class SelectedItemContent(
    private val selectedItem: TabSwitchItem,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        selectedItem.content()
    }
}
