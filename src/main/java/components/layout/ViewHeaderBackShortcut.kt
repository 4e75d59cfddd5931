package components.layout

import androidx.compose.runtime.Composable
import compose.jewel.BoxWithHotkey
import compose.navigation.Navigator
import compose.navigation.navigateBack
import navigation.getBackLabel

@Composable
private fun ViewHeaderBackShortcut(navigator: Navigator) {
    // The navigateBack hotkey wraps the visible link, giving keyboard and click access to the same
    // back action, with the label as tooltip.
    BoxWithHotkey(
        hotkey = navigateBack,
        tooltip = navigator.getBackLabel(),
        action = ViewHeaderNavigateBack(navigator),
        content = {
            ViewHeaderBackLink(navigator)
        }
    )
}
