/*
 * Builds a filler that marks a popup event as a mouse action on a manually installed entry.
 */
package compose.components

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

/**
 * A null selectedItem is written to the event as null.
 */
fun manuallyInstalledPopupSelected(
    selectedItem: FusEnums.UISelectedItem?,
): (FusFieldDescriptions.UIPopupEvent) -> Unit = { event ->
    event.generator = FusEnums.UIGenerator.MOUSE
    event.manuallyInstalled = true
    event.action = FusEnums.UIAction.ACTION
    event.selectedItem = selectedItem
}
