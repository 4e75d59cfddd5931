/*
 * Fills a UI tool-action event in place, marking it as a mouse-triggered open of the Toolbox
 * documentation link type.
 */
package compose.views

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

internal object MainMenuToolActionLogger : Function1<FusFieldDescriptions.UIToolAction, Unit> {
    override fun invoke(event: FusFieldDescriptions.UIToolAction) {
        event.action = FusEnums.UIAction.OPEN
        event.generator = FusEnums.UIGenerator.MOUSE
        event.tool = "Toolbox"
        event.linkType = "documentation"
    }
}
