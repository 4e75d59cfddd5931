/*
 * Supplies row content that draws one label whose text is "Proxy credentials", translated through
 * the given I18n instance.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Label
import name.kropp.kotlinx.gettext.I18n

/** "Proxy credentials" section label. */
internal class ProxySectionCredentialsLabel(
    private val i18n: I18n,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Label(i18n.tr("Proxy credentials"))
    }
}
