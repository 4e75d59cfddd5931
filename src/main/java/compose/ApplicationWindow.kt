package compose

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import compose.navigation.Hotkey
import java.awt.FileDialog
import java.awt.Window

/**
 * The application's window as the UI sees it: its AWT window, its keyboard shortcuts and dialogs.
 */
interface ApplicationWindow {
    /** Null once the window is closed. */
    val window: Window?

    /** The native handle of the window. */
    val handle: Long

    /** Handlers of the key events that no shortcut took, by event type. */
    val defaultKeyAction: MutableMap<KeyEventType, (KeyEvent) -> Boolean>

    fun createFileDialog(): FileDialog

    /** Runs [action] (e.g. a native dialog) without the window hiding when it loses focus meanwhile. */
    fun preventWindowFocusLoss(action: () -> Unit)

    /**
     * With onPreviewEvent the action runs before the focused control gets the key; the returned
     * Shortcut is what removeShortcut takes.
     */
    fun addShortcut(hotkey: Hotkey, onPreviewEvent: Boolean = false, action: () -> Boolean): Shortcut

    fun removeShortcut(shortcut: Shortcut)

    /** Removes every shortcut that a subscription kept in [token]. */
    fun disposeSubscriptionToken(token: MutableList<Any>) {
        // Only Shortcut entries are removed; other objects are just dropped by the clear, which
        // leaves the token empty for reuse.
        token.forEach { if (it is Shortcut) removeShortcut(it) }
        token.clear()
    }
}
