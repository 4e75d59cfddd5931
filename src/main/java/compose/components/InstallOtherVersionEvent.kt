/*
 * Fills statistics fields for a mouse-driven install of one more instance from the other-versions
 * list, taking the tool and build from the wrapped feed item.
 */
package compose.components

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UISource
import com.jetbrains.toolbox.fus.FusFieldDescriptions.UIToolAction

class InstallOtherVersionEvent(private val item: ApplicationManagerModelRemoteFeedItem) : (UIToolAction) -> Unit {
    override fun invoke(toolAction: UIToolAction) {
        // Overwrites whatever action, generator, tool, build and source the passed object already
        // held.
        toolAction.apply {
            action = UIAction.INSTALL_ONE_MORE_INSTANCE
            generator = UIGenerator.MOUSE
            tool = item.applicationType
            build = item.build
            source = UISource.OTHER_VERSIONS
        }
    }
}
