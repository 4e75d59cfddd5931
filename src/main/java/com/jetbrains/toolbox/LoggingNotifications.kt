package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

/**
 * Notifications for an unknown OS: every message only goes to the log.
 */
class LoggingNotifications : Notifications {
  override suspend fun showInfoMessage(message: String) {
    Logger.info("Notification: $message")
  }

  override suspend fun showErrorMessage(message: String) {
    Logger.error("Error notification: $message")
  }

  /**
   * Nothing is shown here. The count only goes to the debug log.
   */
  override fun setUpdatesCount(count: Long) {
    Logger.debug("Updates count: $count")
  }
}
