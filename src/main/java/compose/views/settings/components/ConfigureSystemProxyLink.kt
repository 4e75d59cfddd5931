/*
 * Renders a row link button with a translated label that, on click, asks the OS integration
 * manager to open the system's own proxy settings.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.OSIntegrationManager

import compose.components.LinkButton

import name.kropp.kotlinx.gettext.I18n

@Composable
fun RowScope.ConfigureSystemProxyLink(
    i18n: I18n,
    osIntegration: OSIntegrationManager,
) {
    val onClick = { osIntegration.openSystemProxySettings() }
    LinkButton(i18n.tr("Configure system proxy settings\u2026"), onClick)
}
