/*
 * Shows a fixed-height footer for one build of a remote tool, holding either an install button or
 * the install progress. It reads the application manager and translations from composition locals
 * and collects the manager's state. From that state it finds the local entry for the chosen build
 * and derives whether an install is running or the build is already installed. The button starts
 * the install in GlobalScope, then calls onInstallEvent.
 */
package compose.views.tools.available.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import compose.components.decorations.FastFadeInOut
import compose.views.tools.components.InstallProgress
import jewel.Button
import jewel.unit
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@Composable
fun ToolInstallFooter(
    tool: ApplicationManagerModelRemoteEntryModel,
    version: ApplicationManagerModelRemoteFeedItem = tool.feedItem,
    displayVersion: Boolean = true,
    onInstallEvent: () -> Unit = {},
) {
    val applicationManager = LocalApplicationManager.current
    val i18n = LocalI18n.current
    val toolboxState by applicationManager.state.collectAsState()
    // When no local entry matches this build, localEntry is null and so is progress.
    val localEntry = toolboxState.matchLocalEntry(tool, version.build)
    val progress = localEntry?.progress
    // Recomputed only when the install progress or the number of installed builds changes
    val alreadyInstalled by remember(progress, tool.installedBuilds.size) {
        // True only when idle, so a build that is listed as installed still counts as not
        // installed while progress exists.
        mutableStateOf(
            progress == null && tool.installedBuilds.contains(version.build)
        )
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(3.5.unit),
        contentAlignment = Alignment.CenterStart
    ) {
        // When the build is installed and idle, both branches are hidden and the box stays empty.
        FastFadeInOut(visible = progress == null && !alreadyInstalled) {
            Button(
                if (displayVersion) {
                    i18n.tr("Install {{appName}}", "appName" to version.nameAndVersion)
                } else {
                    i18n.tr("Install")
                },
                onClick = {
                    GlobalScope.launch {
                        // The launch returns at once, so onInstallEvent runs without waiting for
                        // the install to finish.
                        applicationManager.installApplication(version.applicationType, version.build)
                    }
                    onInstallEvent()
                },
                primary = true,
            )
        }
        FastFadeInOut(visible = progress != null) {
            // The null check lets InstallProgress receive a non-null value; nothing renders when
            // progress is null.
            progress?.let {
                InstallProgress(it)
            }
        }
    }
}
