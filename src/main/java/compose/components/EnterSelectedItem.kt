/*
 * Runs the enter action of the currently selected list item as a suspendable callback, locking the
 * given mutex so the index check and the action run as one step.
 */
package compose.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class EnterSelectedItem(
  private val mutex: Mutex,
  private val items: List<ListItem>,
  private val currentIndex: MutableState<Int>
) : suspend () -> Unit {
  override suspend fun invoke() {
    mutex.withLock {
      // An index outside the list, such as -1 or any index of an empty list, does nothing.
      if (currentIndex.value in 0 until items.size) {
        items[currentIndex.value].onEnter()
      }
    }
  }
}
