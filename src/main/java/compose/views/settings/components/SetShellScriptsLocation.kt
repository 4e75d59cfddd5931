/*
 * Saves a shell scripts location through an atomic copy-update of the settings flow and returns
 * the location actually stored, which can differ from the input.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.OsShellScriptsManager
import com.jetbrains.toolbox.SettingsManager

import kotlinx.coroutines.flow.update

internal class SetShellScriptsLocation(
    private val settingsManager: SettingsManager,
    private val osShellScriptsManager: OsShellScriptsManager
) : (String) -> String {
    override fun invoke(newLocationInput: String): String {
        // An empty input falls back to the default: addDefaultPath runs first, and then the
        // absolute default path becomes both the stored and the returned value.
        val newLocation = newLocationInput.ifEmpty {
            osShellScriptsManager.addDefaultPath()
            osShellScriptsManager.getDefaultPath().absolutePath
        }
        settingsManager.settings.update {
            it.copy(
                shellScripts =
                it.shellScripts.copy(
                    location = newLocation
                )
            )
        }
        return newLocation
    }
}
