/*
 * Turns a shell path check into an error message: null when the manager reports Valid, otherwise
 * the result's message as a localized string for display.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.OsShellScriptsManager
import com.jetbrains.toolbox.ShellScriptsPathValidationResults

internal class ValidateShellPath(private val osShellScriptsManager: OsShellScriptsManager) : (String) -> String? {
    override fun invoke(path: String): String? {
        val validatePath = osShellScriptsManager.validateShellPath(path)
        return if (validatePath == ShellScriptsPathValidationResults.Valid)
            null
        else
            validatePath.message.toLocalizedString()
    }
}
