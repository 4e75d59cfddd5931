package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import compose.components.Loader
import name.kropp.kotlinx.gettext.I18n

/**
 * Loader wrapping the "Removing…" label, used in animated visibility blocks.
 */
class RemovingLoader(private val i18n: I18n) : ComposableWithReceiver<AnimatedVisibilityScope> {
  @Composable
  override fun AnimatedVisibilityScope.invoke() {
    Loader(content = RemovingLabel(i18n))
  }
}
