package compose

import compose.navigation.Hotkey

/**
 * A keyboard shortcut registered on the window: [action] runs when [hotkey] is pressed, on the
 * preview pass (before the focused control) when [isOnPreviewEvent]; it returns whether it handled the key.
 */
class Shortcut(val hotkey: Hotkey, val isOnPreviewEvent: Boolean, val action: () -> Boolean)
