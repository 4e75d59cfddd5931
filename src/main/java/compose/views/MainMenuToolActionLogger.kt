package compose.views

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

/**
 * Fills a tool-action usage event as a mouse-driven open of the Toolbox documentation link.
 */
internal object MainMenuToolActionLogger : Function1<FusFieldDescriptions.UIToolAction, Unit> {
    override fun invoke(it: FusFieldDescriptions.UIToolAction) {
        it.action = FusEnums.UIAction.OPEN
        it.generator = FusEnums.UIGenerator.MOUSE
        it.tool = "Toolbox"
        it.linkType = "documentation"
    }
}
