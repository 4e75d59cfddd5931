/*
 * Fills a popup usage event as a mouse close on a manually installed entry.
 */
package compose.components

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

val manuallyInstalledPopupClose: (FusFieldDescriptions.UIPopupEvent) -> Unit = { event ->
    event.generator = FusEnums.UIGenerator.MOUSE
    event.manuallyInstalled = true
    event.action = FusEnums.UIAction.CLOSE
}
