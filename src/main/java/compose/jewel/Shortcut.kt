/*
 * Binds a hotkey and all of its aliases to one action, and wraps content in a tooltip describing
 * that hotkey. HotkeyEffect registers the handlers, and BoxWithHotkey calls it before laying out
 * the TooltipArea.
 */
package compose.jewel

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import compose.navigation.Hotkey
import unnamed.DisposableShortcutSubscription

@Composable
fun HotkeyEffect(hotkey: Hotkey, action: () -> Unit) {
    // The subscription outlives a recomposition with a new action, so the handlers call the latest.
    val currentAction by rememberUpdatedState(action)
    // The subscription is given the hotkey, and its block adds one shortcut per key combination.
    DisposableShortcutSubscription(hotkey) {
        addShortcut(hotkey) { currentAction() }
        // Each alias triggers the same action as the main hotkey.
        hotkey.aliases.forEach {
            addShortcut(it) { currentAction() }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun BoxWithHotkey(hotkey: Hotkey, tooltip: String, action: () -> Unit, block: @Composable () -> Unit) {
    // The shortcut works whether or not the tooltip is shown.
    HotkeyEffect(hotkey, action)
    TooltipArea(
        tooltip = {
            HotkeyTooltip(
                tooltip,
                hotkey,
            )
        },
        content = block,
    )
}
