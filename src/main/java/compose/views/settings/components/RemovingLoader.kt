/*
 * Shows the Loader component with the translated "Removing…" label as its content. Its
 * AnimatedVisibilityScope signature lets it serve as animated content.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import compose.components.Loader
import name.kropp.kotlinx.gettext.I18n

class RemovingLoader(private val i18n: I18n) : @Composable (AnimatedVisibilityScope) -> Unit {
  @Composable
  override fun invoke(scope: AnimatedVisibilityScope) {
    Loader(content = { RemovingLabel(i18n)() })
  }
}
