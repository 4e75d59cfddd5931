package com.jetbrains.toolbox.interop

import com.sun.jna.Callback

/**
 * Called with the system's dark/light state, by the native theme listener or the desktop portal.
 */
fun interface ThemeCallback : Callback {
    /**
     * Keep the instance referenced while the listener may call it, since JNA drops collected
     * callbacks.
     */
    fun callback(isDark: Boolean)
}
