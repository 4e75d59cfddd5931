/*
 * Translated "Install location" label, composed inside a row.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Label
import name.kropp.kotlinx.gettext.I18n

internal class InstallLocationLabel(private val i18n: I18n) {
    @Composable
    operator fun RowScope.invoke() {
        Label(i18n.tr("Install location"))
    }
}
