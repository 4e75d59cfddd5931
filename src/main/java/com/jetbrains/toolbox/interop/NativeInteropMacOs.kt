package com.jetbrains.toolbox.interop

import com.sun.jna.Callback
import com.sun.jna.Native
import com.sun.jna.Pointer

/**
 * The app's own native library on macOS (menu bar icon, Dock, activation, Rosetta check), shipped
 * in the app bundle. Registering fails where it is absent, so the first use throws and the
 * callers' error handling takes over.
 */
object NativeInteropMacOs {
    init {
        // This binds the external functions below once, on first access of the object.
        Native.register(NativeInteropMacOs::class.java, "toolbox_native")
    }

    fun interface MacOsTrayIconCallback : Callback {
        fun callback(x: Double, y: Double, forceShow: Boolean)
    }

    fun interface MenubarIconLocationCallback : Callback {
        fun callback(x: Double, y: Double)
    }

    /**
     * The returned handle is what withMenubarIconLocation expects. Keep both callbacks referenced
     * for as long as the icon lives.
     */
    @JvmStatic external fun showTrayIcon(themeCallback: ThemeCallback, clickCallback: MacOsTrayIconCallback): Pointer

    @JvmStatic external fun withMenubarIconLocation(trayIcon: Pointer, callback: MenubarIconLocationCallback)

    @JvmStatic external fun allowActivation()

    /**
     * This is the Rosetta check: it tells whether the process runs translated.
     */
    @JvmStatic external fun processIsTranslated(): Boolean

    @JvmStatic external fun updateDockedAppPathMac(oldPath: String, newPath: String): Boolean
}
