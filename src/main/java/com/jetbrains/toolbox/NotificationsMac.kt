/*
 * Shows Toolbox messages on macOS, in-app when the window is focused, otherwise as an
 * NSUserNotification built through Objective-C calls; info and error messages are handled
 * identically and the updates count is ignored.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.interop.Foundation
import com.jetbrains.toolbox.interop.ID
import org.tinylog.kotlin.Logger

class NotificationsMac constructor(private val uiGlobalState: UIGlobalState) : Notifications {

  private suspend fun showNotification(message: String) {
    Logger.info("Show notification '$message' (inApp=${uiGlobalState.isWindowFocused})")
    if (uiGlobalState.isWindowFocused) {
      uiGlobalState.events.emit(UIEvent.InAppNotification(message))
    } else {
      val notification: ID = Foundation.invoke(Foundation.getClass("NSUserNotification"), "new")
      // The title is set only when the kernel version is below 10.16.
      if (OS.kernelVersion < Version("10.16")) Foundation.invoke(notification, "setTitle:", Foundation.nsString("JetBrains Toolbox"))
      // Each % is doubled before the text is passed on, e.g. '50%' becomes '50%%'.
      Foundation.invoke(notification, "setInformativeText:", Foundation.nsString(message.replace("%", "%%")))
      val center = Foundation.invoke(Foundation.getClass("NSUserNotificationCenter"), "defaultUserNotificationCenter")
      Foundation.invoke(center, "deliverNotification:", notification)
      // Balances the object created by new once the notification has been delivered.
      Foundation.invoke(notification, "release")
    }
  }

  override suspend fun showInfoMessage(message: String) {
    showNotification(message)
  }

  override suspend fun showErrorMessage(message: String) {
    showNotification(message)
  }

  override fun setUpdatesCount(count: Long) {
    // do nothing
  }
}
