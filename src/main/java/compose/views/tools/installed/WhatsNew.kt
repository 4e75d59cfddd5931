package compose.views.tools.installed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.demo.localApplicationManager
import com.jetbrains.toolbox.demo.localStatisticsManager
import components.layout.View
import compose.views.tools.installed.components.ToolUpdateFooter
import navigation.localNavigator

@Composable
fun WhatsNew(
    toolVersion: ApplicationManagerModelRemoteFeedItem,
    idAndChannel: ApplicationIdAndChannel,
    isDetected: Boolean = false,
    installedViaLink: Boolean = false
) {
    val navigator = localNavigator.current
    val statisticsManager = localStatisticsManager.current
    val state by localApplicationManager.current.state.collectAsState()
    // Detected tools are looked up in the manual collection and link installs in the auto
    // collection; isDetected wins when both flags are set.
    val containingCollection = when {
        isDetected -> state.manual
        installedViaLink -> state.auto
        else -> state.local
    }
    // Throws NoSuchElementException if the chosen collection holds no entry matching both
    // application type and channel, so the caller must pass an id and channel that are present.
    val tool = containingCollection.first {
        it.feedItem.applicationType == idAndChannel.applicationId
            && it.channelId == idAndChannel.channelId
    }

    View(
        hasSettings = tool.defaultUpdate != null,
        footer = {
            ToolUpdateFooter(
                model = tool,
                canRollback = toolVersion.build != tool.defaultUpdate?.build,
                firstButton = whatsNewFirst(
                    statisticsManager = statisticsManager,
                    navigator = navigator,
                    toolVersion = toolVersion
                ),
                secondButton = whatsNewSecond(
                    statisticsManager = statisticsManager,
                    toolVersion = toolVersion
                )
            )
        },
    ) {
        // Only reached with a version that has release notes; a null whatsNew throws here and
        // fails composition.
        val whatsNew = toolVersion.whatsNew!!

        compose.components.WhatsNew(whatsNew)
    }
}
