/*
 * Stores a chosen application quality by rebuilding the nested update filter copy, leaving every
 * other setting unchanged, through the settings flow's atomic update.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.ApplicationQuality
import kotlinx.coroutines.flow.update

internal class QualitySelected(private val settingsManager: SettingsManager) : (ApplicationQuality) -> Unit {

  override fun invoke(selectedQuality: ApplicationQuality) {
    settingsManager.settings.update {
      it.copy(update = it.update.copy(filter = it.update.filter.copy(quality = selectedQuality)))
    }
  }
}
