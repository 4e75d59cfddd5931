/*
 * Builds two clickable what's-new links, one for an installed tool and one for an available app
 * update. Each click first logs an open event, then navigates to the matching what's-new screen.
 */
package compose.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import navigation.LocalNavigator
import navigation.Screen

@Composable
fun WhatsNewInToolLink(
    tool: ApplicationManagerModelLocalEntryModel,
    sourceForFUS: FusEnums.UISource,
    ignoreAvailableUpdate: Boolean = false,
    distinguishBuilds: Boolean = false
) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current
    val currentVersion = tool.feedItem
    // With ignoreAvailableUpdate set, the pending update is dropped, so both the title and the
    // target fall back to the installed feed item.
    val newVersion = if (ignoreAvailableUpdate) null else tool.defaultUpdate?.let { ApplicationManagerModelRemoteFeedItem.fromFeedItem(it) }
    val title = when {
        newVersion == null -> i18n.tr("What's new")
        // The build-specific title appears only when the update keeps the same version string,
        // such as installed 1.2 and update 1.2 with a new build. Otherwise the version is shown.
        currentVersion.version == newVersion.version && distinguishBuilds -> i18n.tr("What's new in build {{build}}", "build" to newVersion.build)
        else -> i18n.tr("What's new in {{version}}", "version" to newVersion.version)
    }
    Link(title, onClick = {
        statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
            action = FusEnums.UIAction.OPEN; generator = FusEnums.UIGenerator.MOUSE; source = sourceForFUS; withTool(newVersion ?: currentVersion)
        }
        val itemToShow = newVersion ?: currentVersion
        navigator.navigate(Screen.WhatsNewInInstalledTool(itemToShow, ApplicationIdAndChannel(tool.feedItem.applicationType, tool.channelId), tool.isDetected, tool.settings?.installedViaLink ?: false))
    })
}

@Composable
fun WhatsNewInAppLink(availableUpdate: UpdateInfo) {
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    Link(
        i18n.tr("What's new in {{version}}", "version" to availableUpdate.version),
        onClick = {
            statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                action = FusEnums.UIAction.OPEN; generator = FusEnums.UIGenerator.MOUSE; withSelf(availableUpdate.version)
            }
            navigator.navigate(Screen.WhatsNewInApp(availableUpdate))
        }
    )
}
