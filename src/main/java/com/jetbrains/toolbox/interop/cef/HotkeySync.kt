/*
 * Sets the global hotkey from each emitted settings value, suspending for as long as collection
 * runs.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.GlobalHotkey
import com.jetbrains.toolbox.SettingsManagerImpl

suspend fun syncHotkeyWithSettings(selfSettingsManager: SettingsManagerImpl, globalHotkey: GlobalHotkey) {
    selfSettingsManager.settings.collect { globalHotkey.setHotkey(it.ui.hotkey) }
}
