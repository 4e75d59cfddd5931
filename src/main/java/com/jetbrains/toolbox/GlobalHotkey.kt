/*
 * Wraps a native hotkey handle created from the tray icon's pointer, and re-registers the stored
 * callback only when the hotkey string actually changes; an empty string just unregisters.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.GlobalHotkeyInterop
import com.jetbrains.toolbox.interop.HotkeyCallback
import com.sun.jna.Pointer
import org.tinylog.kotlin.Logger
import unnamed.TrayIcon

class GlobalHotkey(trayIcon : TrayIcon, callback : () -> Unit) {
  private val nativePointer: Pointer = GlobalHotkeyInterop.initGlobalHotkey(trayIcon.trayIconPtr)
  private val hotkeyCallback = HotkeyCallback { callback() }
  private var currentHotkey = ""

  fun setHotkey(hotkey : String) {
    if (hotkey != currentHotkey) {
      currentHotkey = hotkey

      // Outside Windows, and when the hotkey is cleared, the old registration is dropped first; on
      // Windows a new non-empty hotkey is registered directly.
      if (!OS.isWindows || hotkey.isEmpty()) {
        Logger.info("Unregistering previous global hotkey")
        GlobalHotkeyInterop.unregisterGlobalHotkeys(nativePointer)
      }

      if (hotkey.isNotEmpty()) {
        Logger.info("Registering global hotkey $currentHotkey")
        GlobalHotkeyInterop.registerGlobalHotkey(nativePointer, hotkey, hotkeyCallback)
      }
    }
  }
}
