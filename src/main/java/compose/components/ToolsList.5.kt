package compose.components

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.demo.localApplicationManager
import com.jetbrains.toolbox.demo.localI18n
import compose.components.decorations.rememberResettableState

import jewel.Button
import jewel.getUnit

@Composable
fun ManuallyInstalledTool(
  entry: ApplicationManagerModelLocalEntryModel,
  onUninstalling: (ToolUninstallInfo) -> Unit,
  onLaunch: () -> Unit,
) {
  val applicationManager = localApplicationManager.current
  val i18n = localI18n.current
  val progress = entry.progress
  val defaultUpdate = entry.defaultUpdate
  val isInstalled = entry.isInstalled
  val promoteUninstall = entry.promoteUninstall
  // Goes back to false on its own 3000 ms after a launch
  val opening = rememberResettableState(false, 3000L)
  val vendor = translateVendor(entry.feedItem.vendor)

  // Clicking the tool sets opening before launching, so the description reflects the launch until
  // the state resets.
  Tool(entry.feedItem.name, entry.feedItem.iconUrl, vendor = vendor, actionOnClick = {
    opening.value = true
    onLaunch()
  }, description = {
    ToolDescription(entry, opening.value)
  }, actionButtons = {
    if (progress == null) {
      // Action buttons appear only while no progress is reported; a pending update takes priority,
      // so the uninstall button shows only when there is no update and uninstall is promoted.
      if (defaultUpdate != null) {
        UpdateButton(defaultUpdate, { applicationManager.update(entry) }, Modifier.padding(end = getUnit(0.5)))
      }
      else if (promoteUninstall) {
        Button(i18n.tr("Uninstall…"), { onUninstalling(ToolUninstallInfo(entry)) }, Modifier.padding(end = getUnit(0.5)))
      }
    }
    if (isInstalled) {
      // The menu is offered for any installed entry, even while an operation is in progress.
      ManuallyInstalledToolMenu(entry, onUninstalling)
    }
  })
}
