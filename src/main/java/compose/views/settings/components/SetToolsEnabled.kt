package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager

import kotlinx.coroutines.flow.update

/**
 * Writes the tools enabled flag through an atomic update of the settings flow, so concurrent
 * changes to other fields are kept.
 */
internal class SetToolsEnabled(private val settingsManager: SettingsManager) : (Boolean) -> Unit {
    override fun invoke(newValue: Boolean) {
        settingsManager.settings.update {
            it.copy(
                tools = it.tools.copy(
                    enabled = newValue
                )
            )
        }
    }
}
