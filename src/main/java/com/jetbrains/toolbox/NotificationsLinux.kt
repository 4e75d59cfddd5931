/*
 * Shows Toolbox messages on Linux, either in-app or as desktop popups through the freedesktop
 * Notifications service on the D-Bus session bus, and publishes the updates count to the launcher.
 * Info and error messages share one path that checks window focus first and differ only in icon.
 * D-Bus failures are logged and skipped rather than thrown.
 */
package com.jetbrains.toolbox

import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnection.DBusBusType
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import org.tinylog.kotlin.Logger

class NotificationsLinux constructor(private val uiGlobalState: UIGlobalState) : Notifications {
  /**
   * Id returned by the last Notify call, passed back as replaces_id so each new popup replaces the
   * previous one; the initial 0 means no replacement.
   */
  private var myPreviousNotificationId: UInt32 = UInt32(0)

  override suspend fun showInfoMessage(message: String) {
    showNotification(message, OSLinksLinux.getIconFilename())
  }

  override suspend fun showErrorMessage(message: String) {
    showNotification(message, "error")
  }

  private suspend fun showNotification(message: String, icon: String) {
    Logger.info("Show notification '$message' (inApp=${uiGlobalState.isWindowFocused})")
    // A focused window gets the message as an in-app UI event instead of a desktop popup.
    if (uiGlobalState.isWindowFocused) {
      uiGlobalState.events.emit(UIEvent.InAppNotification(message))
    }
    else {
      showNotification("JetBrains Toolbox", icon, message)
    }
  }

  override fun setUpdatesCount(count: Long) {
    // count-visible hides the badge for zero or negative counts, e.g. 0 gives false and 3 gives
    // true.
    sendMessageToLauncherEntry(
      "count-visible" to (count > 0),
      "count" to count
    )
  }

  private fun sendMessageToLauncherEntry(vararg props: Pair<String, Any>) {
    try {
      val sessionBus = getSessionBus()
      // Broadcasts the Unity LauncherEntry Update signal with signature sa{sv}: the desktop
      // application URI plus the property map.
      sessionBus.sendMessage(DBusSignal(null, "/", "com.canonical.Unity.LauncherEntry", "Update", "sa{sv}",
                                        "application://jetbrains-toolbox.desktop", hashMapOf<String, Any>().apply { putAll(props) })
      )
    }
    catch (e: Exception) {
      Logger.error(e, "Sending message (${props.toMap()}) to launcher failed, skipping")
    }
  }

  private fun getSessionBus(): DBusConnection {
    return DBusConnection.getConnection(DBusBusType.SESSION)
  }

  private fun showNotification(title: String, icon: String, message: String) {
    try {
      val notify = getSessionBus().getRemoteObject("org.freedesktop.Notifications",
                                                   "/org/freedesktop/Notifications",
                                                   INotifications::class.java)
      // Arguments follow the freedesktop Notify order: app name, replaces_id, icon, summary, body,
      // actions, hints, and a timeout of 5000 ms.
      val ui = notify.Notify(
        title,
        myPreviousNotificationId,
        icon,
        title,
        message,
        listOf<String>(),
        mapOf("desktop-entry" to Variant("jetbrains-toolbox.desktop")),
        5 * 1000
      )
      myPreviousNotificationId = ui
    }
    catch (e: Exception) {
      Logger.warn(e, "Failed to show notification '$title' ('$message'), skipping")
    }
  }
}
