package compose.components

import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.demo.localApplicationManager
import com.jetbrains.toolbox.demo.localI18n
import com.jetbrains.toolbox.demo.localSettingsManager
import com.jetbrains.toolbox.demo.localStatisticsManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import compose.components.layout.ItemMenu
import jewel.DropdownItem
import kotlinx.coroutines.launch
import navigation.Screen
import navigation.localNavigator

// Dropdown of actions for an installed tool: builds the entries from the tool's
// state, runs the selected action and reports the selection to the usage statistics.
@Composable
private fun InstalledToolMenu(
    entry: ApplicationManagerModelLocalEntryModel,
    available: Boolean,
    suppressOnboarding: Boolean,
    onUninstalling: (ToolUninstallInfo) -> Unit,
) {
    val applicationManager = localApplicationManager.current
    val navigator = localNavigator.current
    val settingsManager = localSettingsManager.current
    val settings by settingsManager.settings.collectAsState()
    val statisticsManager = localStatisticsManager.current
    val i18n = localI18n.current
    // Version labels show the installed build only when both internal mode and its installed-build
    // option are on.
    val useKnownBuild = settings.internal.enabled && settings.internal.showInstalledBuild
    // Actions that change the installation are built disabled while any operation on this tool is
    // still in progress, so a second update, rollback or uninstall cannot start alongside it.
    val noOperationInProgress = entry.progress == null
    val popupItems = mutableListOf<DropdownItem>()
    if (entry.settingsModel.resharper != null) popupItems.add(DropdownItem(i18n.tr("Setup wizard…"), "configure-resharper"))
    // Settings is listed for every tool but enabled only when the tool is installed.
    popupItems.add(DropdownItem(i18n.tr("Settings"), "settings", entry.isInstalled))
    if (entry.feedItem.whatsNew != null) popupItems.add(DropdownItem(i18n.tr("What's new"), "whats-new"))
    if (available) {
        popupItems.add(DropdownItem(i18n.tr("Other versions"), "other-versions"))
    }
    // The delimiter separates informational entries above from version-changing and uninstall
    // actions below.
    popupItems.add(DropdownItem.delimiter)
    entry.defaultUpdate?.let { update ->
        popupItems.add(DropdownItem(i18n.tr("Update to {{version}}", "version" to getToolVersion(update, useKnownBuild)), "update-to", noOperationInProgress))
        popupItems.add(DropdownItem(i18n.tr("Skip {{version}}", "version" to getToolVersion(update, useKnownBuild)), "skip", noOperationInProgress))
    }
    entry.installRollback?.let { rollbackVersion ->
        popupItems.add(DropdownItem(i18n.tr("Roll back to {{version}}", "version" to getToolVersion(rollbackVersion, useKnownBuild)), "rollback", noOperationInProgress))
    }
    entry.downgrade?.let { downgradeItem ->
        popupItems.add(DropdownItem(i18n.tr("Downgrade to {{version}}", "version" to getToolVersion(downgradeItem, useKnownBuild)), "downgrade", noOperationInProgress))
    }
    entry.skippedUpdate?.let { skippedItem ->
        popupItems.add(DropdownItem(i18n.tr("Install skipped {{version}}", "version" to getToolVersion(skippedItem, useKnownBuild)), "install-skipped", noOperationInProgress))
    }
    popupItems.add(
        DropdownItem(
            "uninstall",
            noOperationInProgress,
        ) {
            // The uninstall label is drawn in the theme's on-error color to mark it as
            // destructive.
            CompositionLocalProvider(
                LocalContentColor provides MaterialTheme.colors.onError
            ) {
                uninstallLabel(i18n)
            }
        }
    )
    // The key strings given to DropdownItem above must match these branch keys exactly; an
    // unmatched key falls to else and is logged with a null selection.
    return ItemMenu(
        title = i18n.tr("Tool actions"),
        items = popupItems,
        action = { key ->
            val fusKey = when (key) {
                "uninstall" -> {
                    // Uninstall is not started here; the caller receives the tool's name,
                    // application id and channel and decides how to confirm and run it.
                    onUninstalling(
                        ToolUninstallInfo(
                            toolName = entry.feedItem.name,
                            applicationId = entry.feedItem.applicationType,
                            channelId = entry.channelId
                        )
                    )
                    FusEnums.UISelectedItem.UNINSTALL
                }
                "rollback" -> {
                    applicationManager.launch { entry.doRollback() }
                    FusEnums.UISelectedItem.ROLLBACK
                }
                "downgrade" -> {
                    applicationManager.launch { entry.downgradeToVersion() }
                    FusEnums.UISelectedItem.DOWNGRADE
                }
                "install-skipped" -> {
                    applicationManager.launch { entry.installSkippedVersion() }
                    FusEnums.UISelectedItem.INSTALL_SKIPPED
                }
                "update-to" -> {
                    applicationManager.launch { entry.doUpdate() }
                    FusEnums.UISelectedItem.UPDATE
                }
                "skip" -> {
                    applicationManager.launch { entry.doSkipVersion() }
                    FusEnums.UISelectedItem.SKIP_UPDATE
                }
                "settings" -> {
                    // Settings logs its own counter before navigating, in addition to the popup
                    // selection logged after the branch.
                    statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings, SettingsFields)
                    navigator.navigate(
                        Screen.InstalledToolSettings(
                            ai = ApplicationIdAndChannel(entry.feedItem.applicationType, entry.channelId),
                            installedViaTrustedLink = entry.settings?.installedViaLink ?: false
                        )
                    )
                    FusEnums.UISelectedItem.SETTINGS
                }
                "other-versions" -> {
                    navigator.navigate(Screen.ToolVersions(productType = entry.feedItem.applicationType, productName = entry.feedItem.name))
                    FusEnums.UISelectedItem.OTHER_VERSIONS
                }
                "whats-new" -> {
                    val toolRelease = entry.feedItem
                    // What's new also logs its own counter, built from the release's fields,
                    // before navigating.
                    statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew, toolRelease.whatsNewFields())
                    navigator.navigate(
                        Screen.WhatsNewInInstalledTool(
                            toolRelease,
                            applicationIdAndChannel = ApplicationIdAndChannel(toolRelease.applicationType, entry.channelId),
                            isDetected = entry.isDetected,
                            isInstalledViaLink = entry.settings?.installedViaLink ?: false
                        )
                    )
                    FusEnums.UISelectedItem.WHATS_NEW
                }
                "configure-resharper" -> {
                    applicationManager.launch { entry.configureResharper() }
                    FusEnums.UISelectedItem.CONFIGURE_RESHARPER
                }
                else -> null
            }
            statisticsManager.logger.logVararg(Fus.Counters.UI.installedToolsPopup, fusKey.fields())
        },
        modifier = Modifier.testTag("installedToolMenu"),
        onTrigger = { statisticsManager.logger.logVararg(Fus.Counters.UI.installedToolsPopup, Opened) },
        onClose = { statisticsManager.logger.logVararg(Fus.Counters.UI.installedToolsPopup, Closed) },
        tail = { tooltip ->
            MoreIcon(tooltip)
            if (!suppressOnboarding) {
                // The first-installed callout is shown next to the menu icon unless onboarding is
                // suppressed by the caller.
                FirstIDEInstalledCallout()
            }
        },
    )
}
