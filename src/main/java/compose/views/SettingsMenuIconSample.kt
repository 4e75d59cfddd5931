/*
 * Draws the Settings icon with the description "Menu", passing 2.unit and 3.unit as its last two
 * arguments.
 */
package compose.views

import androidx.compose.runtime.Composable
import jewel.Icon
import jewel.unit
import jewel.icons.Icon
import jewel.icons.icon.Settings

internal object SettingsMenuIconSample {
    @Composable
    operator fun invoke() {
        Icon(
            Icon.Settings,
            "Menu",
            2.unit,
            3.unit
        )
    }
}
