package compose.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.i18n
import compose.components.layout.ItemMenu
import jewel.DropdownItem
import jewel.unit
import kotlinx.coroutines.launch

// Menu for a tool installed outside the Toolbox App, with its description and actions.
@Composable
fun ManuallyInstalledToolMenu(entry: ApplicationManagerModelLocalEntryModel, onUninstalling: (ToolUninstallInfo) -> Unit) {
    val applicationManager = LocalApplicationManager.current
    val statisticsManager = LocalStatisticsManager.current
    val osIntegration = LocalOsIntegration.current

    val version = entry.defaultUpdate
    val toolName = entry.feedItem.name
    val promoteTU = entry.promoteUninstall
    val progress = entry.progress
    val uninstallable = entry.canBeUninstalled
    val items = mutableListOf<DropdownItem>()

    // Sentences are appended in order: the base notice, then the update hint when an update
    // exists, then the newer-version hint.
    var message = i18n.tr("{{tool}} is installed manually.", "tool" to toolName)
    if (version != null) {
        message += " " + i18n.tr("Update will install it via {{appName}}.", "appName" to "Toolbox App")
    }
    if (promoteTU) {
        message += " " + i18n.tr("There is a newer version installed via {{appName}}.", "appName" to "Toolbox App")
    }
    // The header is a label row with an empty key, which keeps it out of the action handling
    // below.
    items += DropdownItem(key = "", isLabel = true) {
        Column {
            Text(
                i18n.tr("Detected IDE"),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.subtitle1
            )
            Spacer(Modifier.height(0.5.unit))
            Text(message)
        }
    }
    items += DropdownItem.delimiter

    // When a newer Toolbox-installed copy exists, Update and Uninstall are hidden so the actions
    // point toward that copy instead.
    if (!promoteTU && version != null) {
        items += DropdownItem(
            i18n.tr("Update"),
            "update",
            enabled = progress == null
        )
    }
    items += DropdownItem(
        i18n.tr(
            "Show in {{fileManager}}",
            "fileManager" to osIntegration.fileManagerName
        ),
        "locate"
    )
    if (uninstallable) {
        if (!promoteTU) {
            items += DropdownItem(
                "uninstall",
                enabled = progress == null
            ) { Text(i18n.tr("Uninstall")) }
        }
    } else {
        // The permission notice uses an empty key and is disabled, so it shows as text but cannot
        // trigger an action.
        items += DropdownItem.delimiter
        items += DropdownItem(
            i18n.tr(
                "{{appName}} doesn't have permission to uninstall {{tool}}.",
                "appName" to "Toolbox App",
                "tool" to toolName
            ),
            "",
            enabled = false
        )
    }

    ItemMenu(
        title = i18n.tr("Tool actions"),
        onAction = { key ->
            val selectedItem = when (key) {
                "locate" -> {
                    // Locating and updating run as coroutines launched on the application manager,
                    // so they are not tied to this menu's composition and keep running after the
                    // popup closes.
                    applicationManager.launch { locateTool(osIntegration, entry) }
                    FusEnums.UISelectedItem.SHOW
                }
                "update" -> {
                    applicationManager.launch { updateTool(applicationManager, entry) }
                    FusEnums.UISelectedItem.UPDATE
                }
                "uninstall" -> {
                    // Uninstall is not started here; the caller gets the tool's name, type and
                    // channel and decides how to proceed.
                    onUninstalling(
                        ToolUninstallInfo(
                            entry.feedItem.name,
                            entry.feedItem.applicationType,
                            entry.channelId
                        )
                    )
                    FusEnums.UISelectedItem.UNINSTALL
                }
                else -> null
            }
            statisticsManager.logger.logVararg(Fus.Counters.UI.installedToolsPopup) { it.logSelection(selectedItem) }
        },
        items = items.toList(),
        modifier = Modifier.testTag("manuallyInstalledToolMenu"),
        onPopUpOpened = { statisticsManager.logger.logVararg(Fus.Counters.UI.installedToolsPopup) { it.logPopupOpened() } },
        onPopUpClosed = { statisticsManager.logger.logVararg(Fus.Counters.UI.installedToolsPopup) { it.logPopupClosed() } },
    )
}
