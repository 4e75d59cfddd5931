/*
 * Shows the release notes of one tool version and an install footer that hides once that build is
 * installed with no install in progress. Data comes from the application manager's collected
 * state, and footer clicks are reported to the statistics manager.
 */
package compose.views.tools.available

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import components.layout.View
import compose.views.tools.available.components.ToolInstallFooter

@Composable
fun WhatsNew(
    toolVersion: ApplicationManagerModelRemoteFeedItem,
    applicationId: String,
) {
    val applicationManager = LocalApplicationManager.current
    val statisticsManager = LocalStatisticsManager.current
    val state by applicationManager.state.collectAsState()
    // first throws if no remote entry has this application type.
    val tool = state.remote.first { it.feedItem.applicationType == applicationId }
    val installingTool = state.matchLocalEntry(tool, selectedVersion = toolVersion.build)

    val progress = installingTool?.progress

    // Keyed on progress and installed-build count, so it recomputes when an install finishes; e.g.
    // null progress plus a listed build hides the footer.
    val alreadyInstalled = remember(progress, tool.installedBuilds.size) { mutableStateOf(progress == null && tool.installedBuilds.contains(toolVersion.build)) }

    View(
        footerVisible = !alreadyInstalled.value,
        content = {

            toolVersion.whatsNew?.let {
                // Qualified so it calls the component rather than this same-named function.
                compose.components.WhatsNew(it)
            }

        },
        footerContent = {
            ToolInstallFooter(
                tool = tool,
                version = toolVersion,
                displayVersion = false,
                onInstallEvent = {
                    statisticsManager.installClicked(toolVersion)
                }
            )
        }
    )
}
