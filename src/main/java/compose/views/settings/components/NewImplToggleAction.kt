package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager
import kotlinx.coroutines.flow.update

/**
 * Flips only internal.newImpl; update keeps concurrent edits to other settings.
 */
private class NewImplToggleAction(
    private val settingsManager: SettingsManager
) : (Boolean) -> Unit {
    override fun invoke(newImpl: Boolean) {
        settingsManager.settings.update {
            it.copy(internal = it.internal.copy(newImpl = newImpl))
        }
    }
}
