package com.jetbrains.toolbox.interop

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import org.tinylog.kotlin.Logger

/**
 * Called by the native library when the registered global hotkey is pressed.
 */
fun interface HotkeyCallback : Callback {
    fun callback()
}

/**
 * System-wide hotkeys, from the app's own native library. Where that library isn't there, the app
 * runs without a global hotkey.
 */
object GlobalHotkeyInterop {
    private interface NativeHotkeys : Library {
        fun initGlobalHotkey(trayIcon: Pointer): Pointer

        fun registerGlobalHotkey(hotkeys: Pointer, hotkey: String, callback: HotkeyCallback)

        fun unregisterGlobalHotkeys(hotkeys: Pointer)
    }

    /**
     * The library is loaded when the object is first touched. Any failure is only logged, and
     * every call below then does nothing.
     */
    private val library: NativeHotkeys? = try {
        Native.load("toolbox_native", NativeHotkeys::class.java)
    } catch (t: Throwable) {
        Logger.warn("Global hotkeys are not available: ${t.message}")
        null
    }

    /**
     * @return the native hotkey state, bound to the tray icon's window where the OS needs one
     */
    fun initGlobalHotkey(trayIcon: Pointer): Pointer = library?.initGlobalHotkey(trayIcon) ?: Pointer(0)

    /**
     * Keep [callback] referenced while the hotkey is registered, because JNA frees its native
     * entry once the object is collected.
     */
    fun registerGlobalHotkey(hotkeys: Pointer, hotkey: String, callback: HotkeyCallback) {
        library?.registerGlobalHotkey(hotkeys, hotkey, callback)
    }

    fun unregisterGlobalHotkeys(hotkeys: Pointer) {
        library?.unregisterGlobalHotkeys(hotkeys)
    }
}
