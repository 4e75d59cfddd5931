package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.ThemeCallback
import kotlinx.coroutines.flow.StateFlow

/**
 * Tells the UI whether to draw dark, from the user's choice and the system theme.
 */
interface ThemeManager {
    /**
     * A StateFlow, so the UI gets the current value at once and then each change.
     */
    fun isDarkTheme(): StateFlow<Boolean>

    /**
     * Handed to the native tray and theme listeners, which report system theme changes through it.
     */
    val nativeThemeCallback: ThemeCallback

    fun isSystemThemeSupported(): Boolean
}
