/*
 * Fills the statistics event fields for a language change: the action, a mouse input source, and
 * the language as its toString text.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.datamodel.UILanguage
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

internal class LogLanguageChange(private val selectedLanguage: UILanguage) : (FusFieldDescriptions.UISettings) -> Unit {

  override fun invoke(uiSettings: FusFieldDescriptions.UISettings) {
    uiSettings.action = FusEnums.UIAction.CHANGE_LANGUAGE
    uiSettings.generator = FusEnums.UIGenerator.MOUSE
    uiSettings.language = selectedLanguage.toString()
  }
}
