/*
 * Renders the translated "Removing…" status as secondary text, and RemovingLoader uses it as its
 * loader content.
 */
package compose.views.settings.components

import androidx.compose.runtime.Composable
import compose.components.decorations.SecondaryText
import name.kropp.kotlinx.gettext.I18n

class RemovingLabel(private val i18n: I18n) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    SecondaryText(i18n.tr("Removing…"))
  }
}
