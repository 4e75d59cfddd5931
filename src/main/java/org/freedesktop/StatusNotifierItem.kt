/*
 * Exports two bus objects before requesting the bus name and telling the watcher, so that both are
 * in place when the host queries them. Item forwards clicks to the activate callback and serves
 * the tray properties. Menu serves a one-level layout and runs entry actions. Both build their
 * property maps afresh on each call through ReadOnlyProperties. Menu ids come from positions in
 * menu: the first entry is 1, the second 2, and so on. activate is the only mutable state and is
 * replaced through onActivate.
 */
package org.freedesktop

import java.awt.Point
import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.Tuple
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.annotations.Position
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.exceptions.DBusExecutionException
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import org.tinylog.kotlin.Logger

/**
 * A tray item on the session bus, after the StatusNotifierItem specification, with a flat menu in
 * the com.canonical.dbusmenu form. Creating it exports the item and its menu and registers them
 * with the desktop's StatusNotifierWatcher; it throws when there is no session bus or no watcher.
 */
class StatusNotifierItem(
    private val id: String,
    private val title: String,
    private val category: IStatusNotifierItem.Category,
    private val icons: List<IStatusNotifierItem.Pixmap>,
    private val iconName: String,
    private val iconThemePath: String,
    private val menu: List<MenuItem>,
) {
    /**
     * action runs when the host reports a clicked event for the entry's id.
     */
    class MenuItem(val label: String, val action: () -> Unit)

    @DBusInterfaceName("org.kde.StatusNotifierWatcher")
    interface IStatusNotifierWatcher : DBusInterface {
        fun RegisterStatusNotifierItem(service: String)
    }

    @DBusInterfaceName("com.canonical.dbusmenu")
    interface IDBusMenu : DBusInterface {
        fun GetLayout(parentId: Int, recursionDepth: Int, propertyNames: List<String>): Layout<UInt32, LayoutItem>

        fun GetGroupProperties(ids: List<Int>, propertyNames: List<String>): List<ItemProperties>

        fun GetProperty(id: Int, name: String): Variant<*>

        fun Event(id: Int, eventId: String, data: Variant<*>, timestamp: UInt32)

        fun EventGroup(events: List<MenuEvent>): List<Int>

        fun AboutToShow(id: Int): Boolean

        fun AboutToShowGroup(ids: List<Int>): AboutToShowResult<List<Int>, List<Int>>
    }

    /** (ia{sv}av): a menu entry, its properties and its children, each a variant of this type. */
    class LayoutItem(
        @JvmField @Position(0) val id: Int,
        @JvmField @Position(1) val properties: Map<String, @JvmSuppressWildcards Variant<*>>,
        @JvmField @Position(2) val children: List<@JvmSuppressWildcards Variant<*>>,
    ) : Struct()

    /** D-Bus out parameters are generic tuples: here the revision and the layout. */
    class Layout<R, L>(
        @JvmField @Position(0) val revision: R,
        @JvmField @Position(1) val layout: L,
    ) : Tuple()

    class ItemProperties(
        @JvmField @Position(0) val id: Int,
        @JvmField @Position(1) val properties: Map<String, @JvmSuppressWildcards Variant<*>>,
    ) : Struct()

    class MenuEvent(
        @JvmField @Position(0) val id: Int,
        @JvmField @Position(1) val eventId: String,
        @JvmField @Position(2) val data: Variant<*>,
        @JvmField @Position(3) val timestamp: UInt32,
    ) : Struct()

    class AboutToShowResult<U, E>(
        @JvmField @Position(0) val updatesNeeded: U,
        @JvmField @Position(1) val idErrors: E,
    ) : Tuple()

    /**
     * Volatile so that a callback set through onActivate is seen by whichever thread delivers
     * Activate; until one is set, a click does nothing.
     */
    @Volatile
    private var activate: (Point) -> Unit = {}

    private val connection: DBusConnection = DBusConnection.getConnection(DBusConnection.DBusBusType.SESSION)

    /**
     * The process id keeps separate processes apart. The fixed suffix 1 means a second item in the
     * same process asks for the same name.
     */
    private val busName = "org.kde.StatusNotifierItem-${ProcessHandle.current().pid()}-1"

    /**
     * Both objects are exported and the name is held before the watcher hears of it, because the
     * watcher looks the item up by busName.
     */
    init {
        connection.exportObject(MENU_PATH, Menu())
        connection.exportObject(ITEM_PATH, Item())
        connection.requestBusName(busName)
        // Fails if no StatusNotifierWatcher answers on the session bus, and the constructor then
        // throws.
        connection.getRemoteObject(WATCHER_NAME, WATCHER_PATH, IStatusNotifierWatcher::class.java)
            .RegisterStatusNotifierItem(busName)
    }

    /**
     * Called with the click position when the user activates the item.
     */
    fun onActivate(action: (Point) -> Unit) {
        activate = action
    }

    override fun toString(): String = "StatusNotifierItem($busName, $id)"

    /**
     * The Properties interface over a fixed set of read-only values.
     */
    private abstract inner class ReadOnlyProperties : Properties {
        abstract fun properties(): Map<String, Variant<*>>

        /**
         * An unknown name becomes a D-Bus error for the caller. The cast is unchecked, so the
         * stored Variant is returned whatever type A the caller names.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <A : Any?> Get(interfaceName: String, propertyName: String): A =
            (properties()[propertyName] ?: throw DBusExecutionException("No property $propertyName in $interfaceName")) as A

        override fun <A : Any?> Set(interfaceName: String, propertyName: String, value: A) =
            throw DBusExecutionException("Property $propertyName is read-only")

        /**
         * interfaceName is ignored here and in Get, so every interface of the object reports the
         * same map.
         */
        override fun GetAll(interfaceName: String): Map<String, Variant<*>> = properties()
    }

    private inner class Item : ReadOnlyProperties(), IStatusNotifierItem, Properties {
        override fun getObjectPath(): String = ITEM_PATH

        override fun Activate(x: Int, y: Int) {
            Logger.debug("Tray item activated at $x, $y")
            activate(Point(x, y))
        }

        /**
         * A secondary activation is treated exactly like a primary one, with the same point.
         */
        override fun SecondaryActivate(x: Int, y: Int) = Activate(x, y)

        override fun ContextMenu(x: Int, y: Int) {}

        override fun Scroll(delta: Int, orientation: String) {}

        /**
         * The linked map keeps this order in GetAll. IconPixmap is given its signature a(iiay)
         * explicitly because a List carries no element type at run time, and an empty list could
         * not show one.
         */
        override fun properties(): Map<String, Variant<*>> = linkedMapOf(
            "Category" to Variant(category.name),
            "Id" to Variant(id),
            "Title" to Variant(title),
            "Status" to Variant("Active"),
            "WindowId" to Variant(0),
            "IconName" to Variant(iconName),
            "IconThemePath" to Variant(iconThemePath),
            "IconPixmap" to Variant(icons, "a(iiay)"),
            "ItemIsMenu" to Variant(false),
            "Menu" to Variant(DBusPath(MENU_PATH)),
        )
    }

    private inner class Menu : ReadOnlyProperties(), IDBusMenu, Properties {
        override fun getObjectPath(): String = MENU_PATH

        /** Menu entries are numbered from 1; 0 is the root. */
        private fun entry(id: Int): MenuItem? = menu.getOrNull(id - 1)

        /**
         * Id 0 is the root, marked as holding children. Any other id gets its entry's label, or an
         * empty label when out of range, so unknown ids still answer.
         */
        private fun itemProperties(id: Int): Map<String, Variant<*>> =
            if (id == 0) {
                mapOf("children-display" to Variant("submenu"))
            } else {
                mapOf(
                    "label" to Variant(entry(id)?.label ?: ""),
                    "enabled" to Variant(true),
                    "visible" to Variant(true),
                )
            }

        /**
         * Only the root gets children, so the menu is one level deep. Depth 0 returns the node
         * alone, and any other depth, including -1, lists every entry. For example, three entries
         * give children 1, 2 and 3, each wrapped as (ia{sv}av).
         */
        private fun layoutItem(id: Int, depth: Int): LayoutItem {
            val children = if (id == 0 && depth != 0) {
                menu.indices.map { Variant(layoutItem(it + 1, depth - 1), "(ia{sv}av)") }
            } else {
                emptyList()
            }
            return LayoutItem(id, itemProperties(id), children)
        }

        /**
         * The revision is always 1 and propertyNames is ignored, so every property of each node is
         * sent.
         */
        override fun GetLayout(parentId: Int, recursionDepth: Int, propertyNames: List<String>): Layout<UInt32, LayoutItem> =
            Layout(UInt32(1), layoutItem(parentId, recursionDepth))

        /**
         * An empty id list means all ids: 0 through menu.size, the root plus each entry. For
         * example, two entries give 0, 1 and 2.
         */
        override fun GetGroupProperties(ids: List<Int>, propertyNames: List<String>): List<ItemProperties> =
            ids.ifEmpty { (0..menu.size).toList() }.map { ItemProperties(it, itemProperties(it)) }

        override fun GetProperty(id: Int, name: String): Variant<*> =
            itemProperties(id)[name] ?: throw DBusExecutionException("No property $name in menu entry $id")

        /**
         * Only clicked events run an action. Other event ids, and clicks on the root or an unknown
         * id, do nothing.
         */
        override fun Event(id: Int, eventId: String, data: Variant<*>, timestamp: UInt32) {
            if (eventId == "clicked") {
                entry(id)?.action?.invoke()
            }
        }

        override fun EventGroup(events: List<MenuEvent>): List<Int> {
            events.forEach { Event(it.id, it.eventId, it.data, it.timestamp) }
            // Every event is delivered first. Ids with no entry are then returned as errors, with
            // the root 0 counting as known.
            return events.map { it.id }.filter { it != 0 && entry(it) == null }
        }

        /**
         * false tells the host the layout needs no refresh before it is shown.
         */
        override fun AboutToShow(id: Int): Boolean = false

        override fun AboutToShowGroup(ids: List<Int>): AboutToShowResult<List<Int>, List<Int>> = AboutToShowResult(emptyList(), emptyList())

        /**
         * Properties of the menu object itself, separate from each entry's properties in
         * itemProperties.
         */
        override fun properties(): Map<String, Variant<*>> = mapOf(
            "Version" to Variant(UInt32(3)),
            "TextDirection" to Variant("ltr"),
            "Status" to Variant("normal"),
        )
    }

    private companion object {
        /**
         * Item's Menu property points at MENU_PATH, so the exported paths and that property must
         * stay in step.
         */
        const val ITEM_PATH = "/StatusNotifierItem"
        const val MENU_PATH = "/MenuBar"
        const val WATCHER_NAME = "org.kde.StatusNotifierWatcher"
        const val WATCHER_PATH = "/StatusNotifierWatcher"
    }
}
