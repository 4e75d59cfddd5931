/*
 * Renders the path input for the directory that holds the generated command-line scripts. Edits
 * are handled by SetShellScriptsLocation, which is given both the settings manager and the scripts
 * manager. Entered paths are checked by ValidateShellPath. The placeholder shows the manager's
 * default path as an absolute string.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jetbrains.toolbox.OsShellScriptsManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.SelfSettings
import compose.components.form.PathInput
import name.kropp.kotlinx.gettext.I18n

class ShellScriptsLocationField(
  private val osShellScriptsManager: OsShellScriptsManager,
  private val i18n: I18n,
  private val settings: State<SelfSettings>,
  private val settingsManager: SettingsManager
) : @Composable (AnimatedVisibilityScope) -> Unit {
  @Composable
  override fun invoke(scope: AnimatedVisibilityScope) {
    // Reading settings.value subscribes this field to settings changes, and the manager resolves
    // the displayed location from the current SelfSettings on each recomposition.
    val shellScriptsLocation = osShellScriptsManager.shellScriptsLocation(settings.value)
    PathInput(
      label = i18n.tr("Shell scripts location"),
      path = shellScriptsLocation,
      onValueChange = SetShellScriptsLocation(settingsManager, osShellScriptsManager),
      filePickerLabel = i18n.tr("Change…"),
      validate = ValidateShellPath(osShellScriptsManager),
      placeholder = osShellScriptsManager.getDefaultPath().absolutePath,
      description = i18n.tr("""Specify a directory from the system PATH where the generated command line scripts for every installed tool will be stored"""),
    )
  }
}
