/*
 * Boolean callback that writes the auto-update choice into the tools part of the settings flow.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager
import kotlinx.coroutines.flow.update

/**
 * Stores whether all tools should be updated automatically.
 */
internal class ToolsUpdateAllAutomatically(
    private val settingsManager: SettingsManager,
) : (Boolean) -> Unit {
    override fun invoke(updateAllAutomatically: Boolean) {
        settingsManager.settings.run {
            // update retries until its compare-and-set succeeds, and the nested copies leave all
            // other settings unchanged.
            update { it.copy(tools = it.tools.copy(updateAllAutomatically = updateAllAutomatically)) }
        }
    }
}
