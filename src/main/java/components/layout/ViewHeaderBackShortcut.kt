/*
 * Wraps the back link in a hotkey box, so the navigateBack hotkey triggers back navigation and the
 * tooltip shows the back label.
 */
package components.layout

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.fus.FusEnums
import compose.jewel.BoxWithHotkey
import compose.navigation.Navigator
import compose.navigation.navigateBack
import navigation.backLabel

@Composable
internal fun ViewHeaderBackShortcut(navigator: Navigator) {
    // Only the hotkey path passes the HOTKEY generator; a click still goes through the link's own
    // back() call.
    BoxWithHotkey(
        hotkey = navigateBack,
        tooltip = navigator.backLabel,
        action = { navigator.back(generator = FusEnums.UIGenerator.HOTKEY) },
        block = {
            ViewHeaderBackLink(navigator)
        }
    )
}
