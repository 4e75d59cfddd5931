/*
 * Fills statistics fields for a mouse-driven open from the tool-versions list, with no build field
 * set directly.
 */
package compose.components

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UISource
import com.jetbrains.toolbox.fus.FusFieldDescriptions.UIToolAction

class OpenAvailableVersionEvent(private val availableVersion: RemoteFeedItem) : (UIToolAction) -> Unit {
    override fun invoke(toolAction: UIToolAction) {
        toolAction.apply {
            action = UIAction.OPEN
            generator = UIGenerator.MOUSE
            source = UISource.TOOL_VERSIONS
            // Converts the plain feed item into the model type that withTool takes, unlike
            // InstallOtherVersionEvent, which sets tool and build itself.
            withTool(ApplicationManagerModelRemoteFeedItem.fromFeedItem(availableVersion))
        }
    }
}
