package compose.jewel

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.runtime.Composable
import compose.navigation.Hotkey
import unnamed.DisposableShortcutSubscription

@Composable
fun HotkeyEffect(hotkey: Hotkey, action: () -> Unit) {
    DisposableShortcutSubscription(hotkey) {
        addShortcut(hotkey, action = action)
        // Each alias is registered with the same action, so any of the alternative key
        // combinations triggers the handler exactly as the primary hotkey does.
        hotkey.aliases.forEach {
            addShortcut(it, action = action)
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun BoxWithHotkey(hotkey: Hotkey, tooltip: String, action: () -> Unit, block: @Composable () -> Unit) {
    // The hotkey is subscribed regardless of tooltip visibility, so the shortcut works even while
    // the pointer is outside the area.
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
