/*
 * Setter for the internal showInstalledBuild flag, swapping in a copied settings value with only
 * that field changed.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager
import kotlinx.coroutines.flow.update

internal class InstalledBuildToggleAction(
    private val settingsManager: SettingsManager
) : (Boolean) -> Unit {
    override fun invoke(showInstalledBuild: Boolean) {
        // MutableStateFlow.update retries its lambda until the compare-and-set succeeds, so a
        // concurrent edit to another field is kept.
        settingsManager.settings.update {
            it.copy(internal = it.internal.copy(showInstalledBuild = showInstalledBuild))
        }
    }
}
