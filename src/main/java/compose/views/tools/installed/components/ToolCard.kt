/*
 * Renders one installed tool as a card showing its name, "version (build)" and icon, read from the
 * tool's feed item. When the tool's settings have an intellij entry, a button looks for its log
 * files in a coroutine. When the feed item has whatsNew text, a link is added. The snackbar
 * manager, OS integration and translator all come from composition locals.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.getLogsDirectory
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalSnackbarManager
import com.jetbrains.toolbox.fus.FusEnums
import compose.components.WhatsNewInToolLink
import compose.components.layout.Card
import compose.components.layout.DefaultCardContentPadding
import jewel.Button
import jewel.ImageFromDataUrl
import kotlinx.coroutines.launch

@Composable
fun ToolCard(
    tool: ApplicationManagerModelLocalEntryModel,
    contentPadding: PaddingValues? = DefaultCardContentPadding
) {
    val snackbarManager = LocalSnackbarManager.current
    val osIntegration = LocalOsIntegration.current
    val translate = LocalI18n.current
    val feedItem = tool.feedItem
    // Launched lookups belong to this card's composition and are cancelled when it leaves.
    val coroutineScope = rememberCoroutineScope()

    // Passing null for contentPadding gives no padding at all.
    Card(
        name = feedItem.name,
        description = "${feedItem.version} (${feedItem.build})",
        contentPadding = contentPadding ?: PaddingValues(),
        icon = {
            ImageFromDataUrl(
                feedItem.iconUrl,
                "${feedItem.name} icon"
            )
        },
        action = if (tool.settingsModel.intellij == null) null else {
            {
                Button(
                    translate.tr("Show log files"),
                    onClick = {
                        // Shows a snackbar if the tool's log files can't be located
                        coroutineScope.launch {
                            // If getLogsDirectory returns null, locateToolLogFile is skipped and
                            // the result stays null.
                            val foundLogsDirectory = tool.getLogsDirectory()?.let { osIntegration.locateToolLogFile(it) }
                            // Comparing with true treats both null and false as not found.
                            if (foundLogsDirectory != true)
                                snackbarManager.showSnackbar(SnackbarInfo.toolLogsNotFound(feedItem.name))
                        }
                    }
                )
            }
        },
        links = if (feedItem.whatsNew == null) null else {
            {
                // Tagged with TOOL_SETTINGS as its UI source.
                WhatsNewInToolLink(tool, FusEnums.UISource.TOOL_SETTINGS, true)
            }
        }
    )
}
