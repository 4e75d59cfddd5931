package compose.components

import androidx.compose.runtime.MutableState

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Steps back one page but stops at 0: with index 3 and page 10 the offset is -3, with index 25 it
 * is -10.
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
