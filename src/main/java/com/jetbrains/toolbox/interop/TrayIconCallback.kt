package com.jetbrains.toolbox.interop

import com.sun.jna.Callback

/**
 * Called by the native tray icon on a click, with the icon's screen position.
 */
fun interface TrayIconCallback : Callback {
    /**
     * [forceShow] is passed on as the window toggle's forceShow.
     */
    fun callback(x: Int, y: Int, forceShow: Boolean)
}

/**
 * Called by the native tray icon's quit menu item.
 */
fun interface TrayIconQuitCallback : Callback {
    fun callback()
}
