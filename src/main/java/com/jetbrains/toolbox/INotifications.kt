package com.jetbrains.toolbox

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/**
 * The desktop notification service on the session bus (org.freedesktop.Notifications).
 */
@DBusInterfaceName("org.freedesktop.Notifications")
interface INotifications : DBusInterface {
    /**
     * Shows a notification, replacing the one with replacesId unless it is 0, and returns its id.
     * expireTimeout is in milliseconds.
     */
    fun Notify(
        appName: String,
        replacesId: UInt32,
        appIcon: String,
        summary: String,
        body: String,
        actions: List<String>,
        hints: Map<String, @JvmSuppressWildcards Variant<*>>,
        expireTimeout: Int
    ): UInt32
}
