/*
 * Shows a tool version's release notes for a tool the application manager already holds, with a
 * footer to update or skip when that tool has a default update. The composable picks a collection
 * from the two flags, finds the tool in it by application type and channel, and hands the footer
 * two callbacks built by the private helpers. Both callbacks log the same UI counter with a mouse
 * generator and the shown version; only the update callback then navigates back.
 */
package compose.views.tools.installed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import components.layout.View
import compose.views.tools.installed.components.ToolUpdateFooter
import navigation.LocalNavigator
import compose.navigation.Navigator
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.Fus

@Composable
fun WhatsNew(
    toolVersion: ApplicationManagerModelRemoteFeedItem,
    idAndChannel: ApplicationIdAndChannel,
    isDetected: Boolean = false,
    installedViaLink: Boolean = false
) {
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    val state by LocalApplicationManager.current.state.collectAsState()
    // isDetected wins when both flags are true; with neither set, the local collection is
    // searched.
    val containingCollection = when {
        isDetected -> state.manual
        installedViaLink -> state.auto
        else -> state.local
    }
    // first throws NoSuchElementException if no entry matches both application type and channel,
    // so the tool must already be in the chosen collection.
    val tool = containingCollection.first {
        it.feedItem.applicationType == idAndChannel.applicationId
            && it.channelId == idAndChannel.channelId
    }

    // The footer shows only when the tool has a default update; the link is offered when these
    // notes are for a different build than that update.
    View(
        footerVisible = tool.defaultUpdate != null,
        footerContent = {
            ToolUpdateFooter(
                tool = tool,
                displayWhatsNewLink = toolVersion.build != tool.defaultUpdate?.build,
                onUpdating = whatsNewFirst(
                    statisticsManager = statisticsManager,
                    navigator = navigator,
                    toolVersion = toolVersion
                ),
                onSkipping = whatsNewSecond(
                    statisticsManager = statisticsManager,
                    toolVersion = toolVersion
                )
            )
        },
    ) {
        // The non-null assertion throws if the version carries no notes, so callers must pass one
        // that does.
        val whatsNew = toolVersion.whatsNew!!

        compose.components.WhatsNew(whatsNew)
    }
}

/**
 * Update from the notes: logs it and leaves the notes, the update goes on in the tool's settings.
 */
private fun whatsNewFirst(
    statisticsManager: StatisticsManager,
    navigator: Navigator,
    toolVersion: ApplicationManagerModelRemoteFeedItem,
): () -> Unit = {
    statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
        action = FusEnums.UIAction.UPDATE
        generator = FusEnums.UIGenerator.MOUSE
        withTool(toolVersion)
    }
    navigator.back()
}

/**
 * Skip from the notes: logs it.
 */
private fun whatsNewSecond(
    statisticsManager: StatisticsManager,
    toolVersion: ApplicationManagerModelRemoteFeedItem,
): () -> Unit = {
    statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
        // No navigation happens here, so the notes stay on screen after a skip.
        action = FusEnums.UIAction.SKIP
        generator = FusEnums.UIGenerator.MOUSE
        withTool(toolVersion)
    }
}
