/*
 * Renders the appearance rows inside a vertical zebra layout: a language dropdown and a toggle for
 * using one language across all tools. Both read their current values from the settings State, so
 * they recompose when the settings change. Edits go through LanguageSelected and
 * LocalizeToolsChanged, which write to the settings manager's flow.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.UILanguage
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.form.BooleanPreference
import compose.components.layout.VerticalZebraScope
import jewel.DropdownItem
import jewel.Select
import name.kropp.kotlinx.gettext.I18n

internal class AppearanceZebraContent(
  private val items: List<DropdownItem<UILanguage>>,
  private val settings: State<SelfSettings>,
  private val i18n: I18n,
  private val statisticsManager: StatisticsManager,
  private val settingsManager: SettingsManager
) : @Composable (VerticalZebraScope) -> Unit {

  @Composable
  override fun invoke(verticalZebra: VerticalZebraScope) {
    verticalZebra.apply {
      // A new LanguageSelected is built on each recomposition. It logs the change before storing
      // the language.
      Select(
        items = items,
        selectedValue = settings.value.ui.language,
        onSelectedChange = LanguageSelected(statisticsManager, settingsManager)
      )
      BooleanPreference(
        text = i18n.tr("Use the same language for all tools"),
        value = settings.value.tools.localizeTools,
        onChange = LocalizeToolsChanged(settingsManager),
        paddings = PaddingValues(0.dp)
      )
    }
  }
}
