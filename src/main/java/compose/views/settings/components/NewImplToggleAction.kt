package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager
import kotlinx.coroutines.flow.update

/**
 * Flips only internal.useNewInstallLocation; update keeps concurrent edits to other settings.
 */
internal class NewImplToggleAction(
    private val settingsManager: SettingsManager
) : (Boolean) -> Unit {
    override fun invoke(newImpl: Boolean) {
        settingsManager.settings.update {
            it.copy(internal = it.internal.copy(useNewInstallLocation = newImpl))
        }
    }
}
