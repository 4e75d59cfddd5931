/*
 * Writes the shell scripts enabled flag through an atomic update of the settings flow, copying the
 * nested settings so their other fields stay unchanged.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager

import kotlinx.coroutines.flow.update

internal class SetShellScriptsEnabled(private val settingsManager: SettingsManager) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        settingsManager.settings.update {
            it.copy(
                shellScripts =
                it.shellScripts.copy(enabled = enabled)
            )
        }
    }
}
