/*
 * Fills in the fields of a leftover-directories usage event, marking it as an open action
 * triggered by the mouse.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

object LeftoverDirectoriesLogger : (FusFieldDescriptions.UILeftoverDirectories) -> Unit {
  override fun invoke(leftoverIDEDirectories: FusFieldDescriptions.UILeftoverDirectories) {
    with(leftoverIDEDirectories) {
      action = FusEnums.UIAction.OPEN
      generator = FusEnums.UIGenerator.MOUSE
    }
  }
}
