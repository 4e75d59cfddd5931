/*
 * Jumps the list selection to the first selectable row by handing moveSelectionBy an offset equal
 * to minus the current index. The offset is raised by one when the list has any header item.
 */
package compose.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

internal class MoveSelectionToTop(
  private val items: List<ListItem>,
  private val currentIndex: MutableState<Int>,
  private val contentPadding: PaddingValues,
  private val density: Density,
  private val scope: CoroutineScope,
  private val mutex: Mutex,
  private val state: LazyListState,
  private val currentKey: MutableState<String?>
) : () -> Unit {
  override fun invoke() {
    // With a header present and index 7, the offset is -7 + 1 = -6, which lands on index 1.
    // Without one it is -7, which lands on index 0.
    val offset = -currentIndex.value + (if (items.any { item -> item.isHeader }) 1 else 0)

    moveSelectionBy(contentPadding, density, scope, mutex, state, currentIndex, currentKey, items, offset)
  }
}
