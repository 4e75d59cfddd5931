/*
 * Stores the all-tools language toggle by copying the settings with only tools.localizeTools
 * changed, through an atomic update of the settings flow.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager
import kotlinx.coroutines.flow.update

internal class LocalizeToolsChanged(private val settingsManager: SettingsManager) : (Boolean) -> Unit {

  override fun invoke(localize: Boolean) {
    settingsManager.settings.update {
      it.copy(tools = it.tools.copy(localizeTools = localize))
    }
  }
}
