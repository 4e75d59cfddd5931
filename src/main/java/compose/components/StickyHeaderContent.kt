/*
 * Renders a sticky header item that is never shown as selected.
 */
package compose.components

import androidx.compose.runtime.Composable

internal class StickyHeaderContent(private val item: ListItem) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    item.content(false)
  }
}
