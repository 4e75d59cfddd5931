package com.jetbrains.toolbox.demo

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

/**
 * Hears the app's window being opened and brought to the front.
 */
class ToolboxWindowListener(
  private val onWindowOpened: () -> Unit,
  private val onWindowActivated: () -> Unit,
) : WindowAdapter() {
  override fun windowOpened(e: WindowEvent) {
    onWindowOpened()
  }

  /**
   * Fires on every activation, whereas AWT sends windowOpened only the first time the window is
   * shown.
   */
  override fun windowActivated(e: WindowEvent) {
    onWindowActivated()
  }
}
