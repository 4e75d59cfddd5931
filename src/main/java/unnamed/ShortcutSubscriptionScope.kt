package unnamed

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.nativeKeyCode
import compose.ApplicationWindow
import compose.navigation.Hotkey

/**
 * Registers shortcuts on [window] for a [DisposableShortcutSubscription], keeping each in [token]
 * so that they are all removed together when the subscription ends.
 */
class ShortcutSubscriptionScope(private val token: MutableList<Any>, private val window: ApplicationWindow) {
    fun addShortcut(hotkey: Hotkey, onPreviewEvent: Boolean = false, action: () -> Unit) {
        // The action always reports the event as handled, so it goes no further. The returned
        // registration is kept in token so it can be removed later.
        token.add(window.addShortcut(hotkey, onPreviewEvent) { action(); true })
    }

    /**
     * A shortcut of [key] pressed with no modifier. With [notWithActionKey] it is taken on the
     * preview pass, before the focused control can use the key.
     */
    fun addShortcut(key: Key, notWithActionKey: Boolean = false, action: () -> Unit) =
        addShortcut(Hotkey(key.nativeKeyCode), notWithActionKey, action)
}
