/*
 * Fills a statistics install event from a remote feed item: each call marks it as a mouse install
 * from the tool overview and copies the item's application type and build.
 */
package compose.views.tools.available

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

internal class InstallFeedItemLogger(private val feedItem: ApplicationManagerModelRemoteFeedItem) :
    (FusFieldDescriptions.UIToolAction) -> Unit {
    override fun invoke(uiAction: FusFieldDescriptions.UIToolAction) {
        uiAction.action = FusEnums.UIAction.INSTALL
        uiAction.generator = FusEnums.UIGenerator.MOUSE
        uiAction.source = FusEnums.UISource.TOOL_OVERVIEW
        uiAction.tool = feedItem.applicationType
        uiAction.build = feedItem.build
    }
}
