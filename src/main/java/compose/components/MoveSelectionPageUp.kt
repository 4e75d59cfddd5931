/*
 * Moves list selection up by one page. The class uses the number of visible rows as the page and
 * hands a negative offset to moveSelectionBy. The top-level function does the same for tool lists
 * through moveSelectionTo, using a given page size.
 */
package compose.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel

internal class MoveSelectionPageUp(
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
    // Despite its name, this is the count of visible rows, used as the page size.
    val first = state.layoutInfo.visibleItemsInfo.size

    // With 10 rows visible and index 4, a list with any header gets -4 + 1 = -3, so the target is
    // index 1 rather than the header row. At index 25 the offset is -10.
    val offset = if (first > currentIndex.value) {
      -currentIndex.value + (if (items.any { item -> item.isHeader }) 1 else 0)
    } else -first

    moveSelectionBy(contentPadding, density, scope, mutex, state, currentIndex, currentKey, items, offset)
  }
}

/**
 * This version has no header adjustment: a page size of 5 at index 3 gives -3, which targets index
 * 0, and at index 12 it gives -5.
 */
internal fun moveSelectionPageUp(
    scope: CoroutineScope,
    selectionMutex: Mutex,
    pageSize: Int,
    selectedIndex: MutableState<Int>,
    selectedKey: MutableState<ApplicationIdAndChannel?>,
    installedTools: List<ToolItem>,
) = moveSelectionTo(
    scope,
    selectionMutex,
    selectedIndex,
    selectedKey,
    installedTools,
    if (pageSize > selectedIndex.value) -selectedIndex.value else -pageSize
)
