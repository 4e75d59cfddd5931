/*
 * Click handler for the local project list's expand toggle. It flips the expanded flag, then, in a
 * coroutine, stores the new value under the Local key of the persisted displayProjectLists map.
 * When expanding, it also scrolls the list to the header.
 */
package compose.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jetbrains.toolbox.Storage
import com.jetbrains.toolbox.manager.StorageManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProjectsListToggleClick(
    private val scope: CoroutineScope,
    private val listExpandedState: MutableState<Boolean>,
    private val storageManager: StorageManager,
    private val lazyListState: LazyListState,
    private val headerIndex: Int,
    private val storageState: State<Storage>
) : () -> Unit {

    override fun invoke() {
        listExpandedState.value = !listExpandedState.value
        scope.launch {
            // Persist the expanded state of the local list, then bring its header into view once expanded
            val newDisplayProjectLists = storageState.value.displayProjectLists.toMutableMap()
            // The copy comes from the storageState snapshot rather than from inside update, and
            // entries for other lists are carried over unchanged.
            newDisplayProjectLists["Local"] = listExpandedState.value
            storageManager.storage.update {
                it.copy(displayProjectLists = newDisplayProjectLists)
            }

            if (listExpandedState.value) {
                // The scroll runs only after a 250 ms pause and only when expanding; collapsing
                // leaves the scroll position as it is.
                delay(250)
                lazyListState.animateScrollToItem(headerIndex)
            }
        }
    }
}
