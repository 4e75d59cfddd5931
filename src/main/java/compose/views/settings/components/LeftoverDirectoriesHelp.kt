/*
 * Supplies the translated help text that the leftover directories row shows through its context
 * help control.
 */
package compose.views.settings.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import name.kropp.kotlinx.gettext.I18n

class LeftoverDirectoriesHelp(private val i18n: I18n) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // The tr lookup is keyed by the exact English text, so rewording it also changes the
    // translation key.
    Text(
      i18n.tr("""Leftover directories were used by older versions of tools previously installed on your computer to store version-specific settings and caches. They have not been modified for more than a month. Deleting them can free up some space.""")
    )
  }
}
