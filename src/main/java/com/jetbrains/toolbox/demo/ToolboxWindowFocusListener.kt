package com.jetbrains.toolbox.demo

import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener

/**
 * Follows the focus of the app's window. [onFocusChanged] hears every change; a popup window
 * ([isDialog] true) is hidden through [onFocusLost] when focus goes elsewhere, while a standalone
 * window ([isDialog] false, window mode) reports [onFocusGained] instead. Focus moving to a window
 * the app's window owns (a dialog it opened) is not a loss. Paused by [setEnabled] while a native
 * dialog takes the focus.
 */
class ToolboxWindowFocusListener(
  private val isDialog: Boolean,
  private val onFocusChanged: (Boolean) -> Unit,
  private val onFocusGained: () -> Unit,
  private val onFocusLost: (java.awt.Window) -> Unit,
) : WindowFocusListener {
  /**
   * Volatile because setEnabled may run on a thread other than the AWT event thread that reads
   * this flag.
   */
  @Volatile
  private var enabled = true

  fun setEnabled(enabled: Boolean) {
    this.enabled = enabled
  }

  override fun windowGainedFocus(e: WindowEvent) {
    // Reported before the enabled and isDialog checks, so it fires even while paused and for both
    // window kinds.
    onFocusChanged(true)
    if (enabled && !isDialog) {
      onFocusGained()
    }
  }

  override fun windowLostFocus(e: WindowEvent) {
    onFocusChanged(false)
    // oppositeWindow is null when focus leaves the app entirely, and that counts as a loss.
    if (!enabled || !isDialog || e.oppositeWindow?.owner == e.window) return
    onFocusLost(e.window)
  }
}
