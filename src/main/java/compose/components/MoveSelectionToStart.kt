/*
 * Moves the list selection back to the first installed tool.
 */
package compose.components

import androidx.compose.runtime.MutableState

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Delegates to moveSelectionTo with the negated current index, so index 4 passes -4; everything
 * else is forwarded unchanged.
 */
internal fun moveSelectionToStart(
    scope: CoroutineScope,
    selectionMutex: Mutex,
    selectedIndex: MutableState<Int>,
    selectedKey: MutableState<ApplicationIdAndChannel?>,
    installedTools: List<ToolItem>,
) = moveSelectionTo(
    scope,
    selectionMutex,
    selectedIndex,
    selectedKey,
    installedTools,
    -selectedIndex.value
)
