/*
 * Draws the settings icon for the main menu with a translated description that names the app,
 * passing two size arguments in jewel units.
 */
package compose.views

import androidx.compose.runtime.Composable

import jewel.Icon
import jewel.unit
import jewel.icons.Icon
import jewel.icons.icon.Settings

import name.kropp.kotlinx.gettext.I18n

internal class MainMenuIcon(
    private val i18n: I18n,
) {
    @Composable
    operator fun invoke() {
        Icon(
            Icon.Settings,
            i18n.tr("{{appName}} menu", "appName" to "Toolbox App"),
            2.25.unit,
            3.unit,
        )
    }
}
