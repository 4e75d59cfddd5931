package com.jetbrains.toolbox.theme.linux

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.types.Variant

/**
 * The desktop portal's settings interface, read for the system's colour scheme.
 */
@DBusInterfaceName("org.freedesktop.portal.Settings")
interface ISettings : DBusInterface {
    /**
     * The name, capitalisation and parameters must match the portal's D-Bus method, so they don't
     * follow Kotlin naming.
     */
    fun Read(namespace: String, key: String): Variant<*>

    /**
     * Sent by the portal whenever one of its settings changes.
     */
    class SettingChanged(path: String, val namespace: String, val key: String, val value: Variant<*>) :
        DBusSignal(path, namespace, key, value)
}
