/*
 * Handles a language pick from the dropdown. It first logs a usage-statistics event built by
 * LogLanguageChange, then replaces the UI language in the settings flow.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.UILanguage
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.flow.update

internal class LanguageSelected(private val statisticsManager: StatisticsManager, private val settingsManager: SettingsManager) :
  (UILanguage) -> Unit {

  override fun invoke(selectedLanguage: UILanguage) {
    statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings, LogLanguageChange(selectedLanguage))
    // update can run this copy lambda again if another writer changes the flow in the meantime, so
    // the lambda only builds a new value.
    settingsManager.settings.update {
      it.copy(ui = it.ui.copy(language = selectedLanguage))
    }
  }
}
