/*
 * Saves whether a domain's project list is expanded, then scrolls to that list's header when it is
 * open. The flag goes into a copy of the storage map, keyed by domain, and is written back through
 * the storage manager's state flow.
 */
package compose.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jetbrains.toolbox.Storage
import com.jetbrains.toolbox.manager.StorageManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal class ScrollToHeaderEffect(
  private val domain: String,
  private val storageManager: StorageManager,
  private val lazyListState: LazyListState,
  val headerIndex: Int,
  private val storage: State<Storage>,
  private val listExpandedState: MutableState<Boolean>
) : suspend () -> Unit {
  override suspend fun invoke() {
    // Copying the map leaves the current snapshot untouched, and put replaces any flag already
    // stored for this domain.
    val displayProjectLists = storage.value.displayProjectLists.toMutableMap().apply { put(domain, listExpandedState.value) }
    storageManager.storage.update { prev -> prev.copy(displayProjectLists = displayProjectLists) }

    // A collapsed list is saved but never scrolled to.
    if (listExpandedState.value) {
      delay(250)
      lazyListState.animateScrollToItem(headerIndex)
    }
  }
}
