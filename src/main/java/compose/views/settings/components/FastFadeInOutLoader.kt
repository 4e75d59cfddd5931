/*
 * Composable content for an animated visibility block that shows a loader captioned "Removing…";
 * the scope parameter goes unused.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import compose.components.Loader
import compose.components.decorations.SecondaryText
import name.kropp.kotlinx.gettext.I18n

internal class FastFadeInOutLoader(
    private val i18n: I18n
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        Loader {
            // The caption goes through i18n.tr, so it is shown in the current translation.
            SecondaryText(i18n.tr("Removing…"))
        }
    }
}
