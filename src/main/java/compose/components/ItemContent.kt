/*
 * Renders one list item and marks it selected only when its own index matches the shared current
 * index.
 */
package compose.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ItemContent(
  private val item: ListItem,
  val index: Int,
  val currentIndex: MutableState<Int>
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // Because currentIndex.value is read during composition, a change of selection recomposes this
    // item with the new flag.
    item.content(if (index == currentIndex.value) true else false)
  }
}
