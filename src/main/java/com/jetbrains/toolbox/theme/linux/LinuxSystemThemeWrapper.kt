/*
 * Reads and follows the desktop portal's color-scheme preference over the D-Bus session bus and
 * reports it to a ThemeCallback as a dark/light boolean. setListenerAndTheme first subscribes to
 * SettingChanged signals, then reads the current value. A failed subscription is only logged, and
 * the returned support flag comes solely from the initial read. Values arrive as possibly nested
 * Variants, are unwrapped to a UInt32, and map to dark only for 1.
 */
package com.jetbrains.toolbox.theme.linux

import com.jetbrains.toolbox.interop.ThemeCallback
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.interfaces.DBusSigHandler
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import org.tinylog.kotlin.Logger

class LinuxSystemThemeWrapper() {

    private companion object {
        const val DESKTOP_PORTAL_NAMESPACE = "org.freedesktop.portal.Desktop"
        const val DESKTOP_PORTAL_PATH = "/org/freedesktop/portal/desktop"
        const val PREFERRED_THEME_NAMESPACE = "org.freedesktop.appearance"
        const val PREFERRED_THEME_KEY = "color-scheme"
    }

    /**
     * A connection of its own: the shared one is handed to other callers before it has said Hello, so a
     * caller that joins it meanwhile finds no bus proxy to add the signal match with.
     */
    private val sessionBus: DBusConnection by lazy { DBusConnection.newConnection(DBusConnection.DBusBusType.SESSION) }

    /**
     * Recurses through nested Variants until a non-Variant is reached, e.g.
     * Variant(Variant(UInt32(1))) gives UInt32(1); any other inner type gives null.
     */
    private fun unpackUInt32(variant: Variant<*>): UInt32? {
        return when (val value = variant.value) {
            is UInt32 -> value
            is Variant<*> -> unpackUInt32(value)
            else -> null
        }
    }

    /**
     * 1 means dark and 2 means light; 0, meaning no preference, and any unknown number are logged
     * and treated as light.
     */
    private fun isDark(uInt32: UInt32): Boolean {
        val isDark = when (uInt32.toInt()) {
            0 -> {
                Logger.debug("The system reports there is no preference for color-scheme, treating it as isDark=false")
                false
            }
            1 -> true
            2 -> false
            else -> {
                Logger.debug("Unknown UInt32 for color-scheme (${uInt32}), treating it as isDark=false")
                false
            }
        }
        return isDark
    }

    /**
     * Returns null only when no UInt32 can be unpacked, so callers can skip the update instead of
     * forcing light.
     */
    private fun isDark(variant: Variant<*>): Boolean? {
        val uInt32 = unpackUInt32(variant)
        return if (uInt32 != null) {
            isDark(uInt32)
        } else {
            Logger.warn("Can't unpack UInt32 for ${variant}")
            null
        }
    }

    /**
     * If getRemoteObject returns null, the !! throws, and the caller's catch turns that into an
     * unsupported result.
     */
    private fun getCurrentSystemThemeIsDark(): Boolean? {
        val dbusInterface = sessionBus.getRemoteObject(
            DESKTOP_PORTAL_NAMESPACE,
            DESKTOP_PORTAL_PATH,
            ISettings::class.java
        )!!
        val variant = dbusInterface.Read(PREFERRED_THEME_NAMESPACE, PREFERRED_THEME_KEY)
        return isDark(variant)
    }

    /**
     * Example: signal registration throws but the read yields UInt32(2), so the callback gets
     * false and the method returns true. The first callback call happens synchronously here,
     * during ThemeManagerImpl's init.
     */
    fun setListenerAndTheme(callback: ThemeCallback): Boolean {
        try {
            val colorSchemeHandler = DBusSigHandler<ISettings.SettingChanged> { signal ->
                Logger.debug("Received signal: $signal")
                // Changes to any other portal setting are ignored.
                if (signal.namespace == PREFERRED_THEME_NAMESPACE && signal.key == PREFERRED_THEME_KEY) {
                    val isDark = isDark(signal.value)
                    if (isDark != null) {
                        callback.callback(isDark)
                        Logger.debug("System theme set to isDark=$isDark")
                    } else {
                        Logger.warn("System theme is unknown, skipping theme setting")
                    }
                }
            }
            sessionBus.addSigHandler(ISettings.SettingChanged::class.java, colorSchemeHandler)
            Logger.debug("System theme listener set")
        } catch (t: Throwable) {
            Logger.warn(
                t,
                "Failed to set system theme listener, so system theme changes won't be applied in runtime (please report it if you believe it should work): ${t.message}"
            )
        }

        // Any exception from connecting, the remote object lookup or Read ends here as false.
        return try {
            val isDark = getCurrentSystemThemeIsDark()
            if (isDark != null) {
                callback.callback(isDark)
                Logger.debug("Current system theme set to isDark=$isDark")
                true
            } else {
                Logger.warn("Current system theme is unknown, skipping theme setting, marking system theme as unsupported")
                false
            }
        } catch (t: Throwable) {
            Logger.warn(t, "Failed to set current system theme, marking system theme as unsupported: ${t.message}")
            false
        }
    }
}
