package compose.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.ProgressState
import com.jetbrains.toolbox.Storage
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.SelfSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Swaps the selected tool with the one `delta` positions away, stores the new order and keeps the selection on the moved tool.
// Does nothing while the list is filtered.
private fun moveToolItemTo(
  listIsFiltered: Boolean,
  scope: CoroutineScope,
  selectionMutex: Mutex,
  selectedIndex: MutableState<Int>,
  applicationManager: ApplicationManager,
  selectedKey: MutableState<ApplicationIdAndChannel>,
  items: List<ToolItem>,
  delta: Int,
) {
  if (listIsFiltered) {
    return
  }
  scope.launch {
    // The mutex keeps the read and update of the selected index as one step, so two quick moves
    // cannot both start from the same old index.
    selectionMutex.withLock {
      // A selection outside the list, such as when nothing is selected or the list just shrank,
      // moves nothing.
      if (getSelectedIndex(selectedIndex) !in 0 until items.size) {
        return@launch
      }
      // The clamp keeps a move past either end at the first or last slot, e.g. index 0 with delta
      // -1 stays 0 and then returns early.
      val newIndex = (getSelectedIndex(selectedIndex) + delta).coerceIn(0, items.size - 1)
      if (newIndex == getSelectedIndex(selectedIndex)) {
        return@launch
      }
      val toolKeys = items.map { it.key }.toMutableList()
      // MutableList.set returns the element it replaced, so this one line swaps the two keys: the
      // key at newIndex gets the selected key and its old key goes to the selected slot.
      toolKeys[getSelectedIndex(selectedIndex)] = toolKeys.set(newIndex, toolKeys[getSelectedIndex(selectedIndex)])
      // Reordering runs in its own coroutine so the mutex is not held while the new order is
      // stored; the selection below updates at once.
      scope.launch {
        applicationManager.reorderTools(toolKeys)
      }
      setSelectedKey(selectedKey, toolKeys[newIndex])
      setSelectedIndex(selectedIndex, newIndex)
    }
  }
}

private fun getUninstallingTool(uninstallingToolState: MutableState<ToolUninstallInfo>): ToolUninstallInfo =
  uninstallingToolState.value

private fun setUninstallingTool(uninstallingToolState: MutableState<ToolUninstallInfo>, value: ToolUninstallInfo) {
  uninstallingToolState.value = value
}

private fun getManuallyInstalledToolOpening(openingState: MutableState<Boolean>): Boolean =
  openingState.value

private fun setManuallyInstalledToolOpening(openingState: MutableState<Boolean>, value: Boolean) {
  openingState.value = value
}

private fun getAvailableToolStorage(storage: State<Storage>): Storage =
  storage.value

private fun getChildToolOpening(openingState: MutableState<Boolean>): Boolean =
  openingState.value

private fun setChildToolOpening(openingState: MutableState<Boolean>, value: Boolean) {
  openingState.value = value
}

private fun getProgress(progress: State<Float>): Float =
  progress.value

private fun getProgressState(state: State<ProgressState>): ProgressState =
  state.value

private fun getInstalledToolMenuSettings(settings: State<SelfSettings>): SelfSettings =
  settings.value

private fun getToolDescriptionSettings(settings: State<SelfSettings>): SelfSettings =
  settings.value
