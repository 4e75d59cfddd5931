/*
 * Click handler for a Space domain's list header. It flips the expanded flag synchronously, then
 * launches a coroutine that runs ScrollToHeaderEffect with the domain, storage and list state.
 */
package compose.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jetbrains.toolbox.Storage
import com.jetbrains.toolbox.manager.StorageManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ProjectsListHeaderClick(
    private val scope: CoroutineScope,
    private val listExpandedState: MutableState<Boolean>,
    private val domain: String,
    private val storageManager: StorageManager,
    private val lazyListState: LazyListState,
    private val headerIndex: Int,
    private val storageState: State<Storage>
) : () -> Unit {

    override fun invoke() {
        listExpandedState.value = !listExpandedState.value

        scope.launch {
            // The effect object is built and invoked at once inside the coroutine. Because the
            // toggle above runs first, the state it receives already holds the new expanded value.
            ScrollToHeaderEffect(
                domain,
                storageManager,
                lazyListState,
                headerIndex,
                storageState,
                listExpandedState
            )()
        }
    }
}
