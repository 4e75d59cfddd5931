package com.jetbrains.toolbox.interop

import com.sun.jna.Native

/**
 * The app's own native library on Linux: a tray icon through AppIndicator, used when the desktop
 * has no StatusNotifierItem host. Registering fails where it is absent, so the first use throws
 * and the caller's error handling takes over.
 */
object NativeInteropLinux {
    init {
        // This binds the external functions below once, on first access of the object.
        Native.register(NativeInteropLinux::class.java, "toolbox_native")
    }

    /**
     * The callbacks must stay referenced while the icon exists, because JNA drops a collected
     * callback's native entry.
     */
    @JvmStatic external fun showTrayIcon(
        openText: String,
        quitText: String,
        quitCallback: TrayIconQuitCallback,
        clickCallback: TrayIconCallback,
    )
}
