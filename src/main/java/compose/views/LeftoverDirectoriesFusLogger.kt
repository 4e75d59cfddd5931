/*
 * Fills the usage-statistics fields for deleting one application's leftover directories: a
 * mouse-driven delete, tagged with that application's type and version. Unlike the delete-all
 * filler, it does not set the all field.
 */
package compose.views

import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

internal class LeftoverDirectoriesFusLogger(private val application: LeftoverIDEDirectoryInfo.Companion.Application) : (FusFieldDescriptions.UILeftoverDirectories) -> Unit {
  override fun invoke(logVararg: FusFieldDescriptions.UILeftoverDirectories) {
    logVararg.action = FusEnums.UIAction.DELETE
    logVararg.generator = FusEnums.UIGenerator.MOUSE
    logVararg.tool = application.applicationType
    logVararg.version = application.version
  }
}
