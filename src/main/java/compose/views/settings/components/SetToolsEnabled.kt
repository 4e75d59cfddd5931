package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager

import kotlinx.coroutines.flow.update

/**
 * Writes the Dock reload flag of the tools settings through an atomic update of the settings flow, so concurrent
 * changes to other fields are kept.
 */
internal class SetToolsEnabled(private val settingsManager: SettingsManager) : (Boolean) -> Unit {
    override fun invoke(newValue: Boolean) {
        settingsManager.settings.update {
            it.copy(
                tools = it.tools.copy(
                    restartDockWhenUpdated = newValue
                )
            )
        }
    }
}
