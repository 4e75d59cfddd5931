package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

/**
 * Windows has no desktop notification of its own here: a focused window gets an in-app event,
 * otherwise the message is only logged.
 */
class NotificationsWindows constructor(private val uiGlobalState: UIGlobalState) : Notifications {
  private suspend fun showNotification(message: String) {
    Logger.info("Show notification '$message' (inApp=${uiGlobalState.isWindowFocused})")
    // When unfocused, the message is only logged and the user never sees it.
    if (uiGlobalState.isWindowFocused) {
      uiGlobalState.events.emit(UIEvent.InAppNotification(message))
    }
  }

  override suspend fun showInfoMessage(message: String) {
    showNotification(message)
  }

  override suspend fun showErrorMessage(message: String) {
    // Errors are shown exactly like info messages.
    showNotification(message)
  }

  override fun setUpdatesCount(count: Long) {
    // do nothing
  }
}
