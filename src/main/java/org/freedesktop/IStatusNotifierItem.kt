package org.freedesktop

import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.annotations.Position
import org.freedesktop.dbus.interfaces.DBusInterface

/**
 * The D-Bus interface of a tray item (the StatusNotifierItem specification); a tray host calls
 * these methods when the user clicks or scrolls the item.
 */
@DBusInterfaceName("org.kde.StatusNotifierItem")
interface IStatusNotifierItem : DBusInterface {
    /**
     * Sent as their names, so the constants keep the spelling the tray host expects.
     */
    enum class Category {
        ApplicationStatus,
        Communications,
        SystemServices,
        Hardware,
    }

    /**
     * One size of an icon: ARGB32 pixels in network byte order, row after row (D-Bus type (iiay)).
     */
    class Pixmap(
        @JvmField @Position(0) val width: Int,
        @JvmField @Position(1) val height: Int,
        @JvmField @Position(2) val pixels: ByteArray,
    ) : Struct()

    /**
     * Named in PascalCase because D-Bus calls methods by these exact names.
     */
    fun Activate(x: Int, y: Int)

    fun SecondaryActivate(x: Int, y: Int)

    fun ContextMenu(x: Int, y: Int)

    fun Scroll(delta: Int, orientation: String)
}
