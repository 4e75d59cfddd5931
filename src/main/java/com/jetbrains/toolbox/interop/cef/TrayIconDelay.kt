/*
 * Waits 500 milliseconds, then toggles the UI window's visibility at the tray icon's location.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.demo.ToolboxUi
import kotlinx.coroutines.delay
import unnamed.TrayIcon

suspend fun showTrayWindowAfterDelay(trayIcon: TrayIcon, ui: ToolboxUi) {
    delay(500)
    trayIcon.withLocation { ui.toggleWindowVisibility(it) }
}
