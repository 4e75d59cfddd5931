/*
 * Shows an installed tool's card, a delimiter, then the tool's links with a link to its other
 * versions, enabled from the application manager's remote list.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.demo.LocalApplicationManager
import components.layout.ViewDelimiter
import compose.components.OtherVersionsLink
import compose.components.ToolLinks
import compose.components.layout.DefaultCardContentPadding
import jewel.unit

@Composable
fun ToolAbout(tool: ApplicationManagerModelLocalEntryModel) {
    val applicationManager = LocalApplicationManager.current
    // Collecting the state recomposes this view when the remote list changes, which refreshes the
    // link's enabled flag.
    val state by applicationManager.state.collectAsState()

    // Horizontal padding is zero, and top and bottom reuse the default card padding.
    ToolCard(
        tool,
        PaddingValues(
            start = 0.unit,
            top = DefaultCardContentPadding.calculateTopPadding(),
            end = 0.unit,
            bottom = DefaultCardContentPadding.calculateBottomPadding()
        )
    )
    ViewDelimiter()

    ToolLinks(tool.feedItem) {
        // Only the application type is compared, not the channel; an empty remote list leaves the
        // link disabled.
        val enabled = state.remote.any { it.feedItem.applicationType == tool.feedItem.applicationType }
        OtherVersionsLink(
            applicationType = tool.feedItem.applicationType,
            toolName = tool.feedItem.name,
            enabled = enabled
        )
    }
}
