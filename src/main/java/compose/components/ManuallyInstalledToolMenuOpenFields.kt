/*
 * Fills a UI popup statistics event as a mouse-triggered open of the menu for a manually installed
 * tool.
 */
package compose.components

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

internal class ManuallyInstalledToolMenuOpenFields : (FusFieldDescriptions.UIPopupEvent) -> Unit {
    override fun invoke(event: FusFieldDescriptions.UIPopupEvent) {
        event.generator = FusEnums.UIGenerator.MOUSE
        event.manuallyInstalled = true
        event.action = FusEnums.UIAction.OPEN
    }
}
