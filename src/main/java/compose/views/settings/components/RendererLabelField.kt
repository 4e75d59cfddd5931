/*
 * Composable row slot that shows the translated "Renderer" caption as a plain label.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Label
import name.kropp.kotlinx.gettext.I18n

internal class RendererLabelField(
    private val i18n: I18n
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // i18n.tr resolves the caption on each recomposition, using the I18n passed in at
        // construction.
        Label(text = i18n.tr("Renderer"))
    }
}
