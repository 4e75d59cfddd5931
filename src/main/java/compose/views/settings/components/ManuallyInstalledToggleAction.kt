/*
 * Setter for the internal showManuallyInstalledBuild flag, replacing the settings value with a
 * copy that changes only that field.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager
import kotlinx.coroutines.flow.update

internal class ManuallyInstalledToggleAction(
    private val settingsManager: SettingsManager
) : (Boolean) -> Unit {
    override fun invoke(showManuallyInstalledBuild: Boolean) {
        // update may run the lambda more than once under contention, so the lambda only builds
        // copies and has no side effects.
        settingsManager.settings.update {
            it.copy(internal = it.internal.copy(showManuallyInstalledBuild = showManuallyInstalledBuild))
        }
    }
}
