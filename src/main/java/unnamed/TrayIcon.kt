/*
 * Creates the system tray icon for the current OS when enabled, and routes its clicks to the
 * window-toggle and quit callbacks. trayIconPtr holds the native handle on macOS and Windows and a
 * zero pointer everywhere else. withLocation checks that pointer first, then the OS, to decide how
 * to get the icon's screen position. Every callback given to native code is wrapped with
 * NativeCallbackHolder.hold. On Linux a StatusNotifierItem is tried first, and a native
 * AppIndicator is the fallback.
 */
package unnamed

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.ThemeManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.interop.NativeInteropLinux
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.interop.NativeInteropWin32
import com.jetbrains.toolbox.interop.TrayIconCallback
import com.jetbrains.toolbox.interop.TrayIconQuitCallback
import com.sun.jna.Pointer
import com.sun.jna.WString
import kotlin.concurrent.thread
import kotlinx.coroutines.launch
import org.freedesktop.IStatusNotifierItem
import org.freedesktop.IconLoader
import org.freedesktop.StatusNotifierItem
import org.freedesktop.StatusNotifierItem.MenuItem
import org.tinylog.kotlin.Logger

class TrayIcon(
    enabled: Boolean,
    themeManager: ThemeManager,
    uiGlobalState: UIGlobalState,
    toggleWindowVisibility: (point: Point, force: Boolean) -> Unit,
    quit: () -> Unit,
) {
    /**
     * Evaluated once at construction; when disabled or on an unmatched OS the result is a zero
     * pointer.
     */
    val trayIconPtr: Pointer = when {
        enabled && OS.isMac -> {
            NativeInteropMacOs.showTrayIcon(
                themeManager.nativeThemeCallback,
                NativeCallbackHolder.hold(NativeInteropMacOs.MacOsTrayIconCallback { x, y, forceShow ->
                    // Align the app window to the tray's x and y but 5px under it and 220px to the left
                    toggleWindowVisibility(Point((x.toInt() - 220), (y.toInt() + 5)), forceShow)
                }))
        }

        enabled && OS.isLinux -> {
            try {
                val menu = listOf(
                    MenuItem(i18n.tr("Open Toolbox")) { toggleWindowVisibility(Point.zero, true) },
                    MenuItem(i18n.tr("Quit Toolbox")) { quit() },
                )
                val loader = Thread.currentThread().contextClassLoader
                // Sizes whose resource is missing are dropped by mapNotNull, so the list may hold
                // fewer than six pixmaps or none.
                val icons = listOf(16, 22, 24, 32, 48, 64).mapNotNull { size ->
                    loader.getResourceAsStream("toolbox$size.argb")?.use { stream ->
                        IconLoader.loadPixmap(size, size, stream)
                    }
                }
                try {
                    StatusNotifierItem("com.jetbrains.toolbox", "JetBrains Toolbox",
                        IStatusNotifierItem.Category.ApplicationStatus, icons, "toolbox-tray-color",
                        StandardPaths.applicationDir.absolutePath, menu).apply {
                        onActivate { point -> toggleWindowVisibility(Point(point.x, point.y), true) }
                        Logger.info("Initialized StatusNotifierItem $this")
                    }

                } catch (t: Throwable) {
                    // Any Throwable from the StatusNotifierItem setup, including errors not
                    // derived from Exception, switches to the native AppIndicator.
                    Logger.info(t, "Fallback to native AppIndicator")
                    NativeInteropLinux.showTrayIcon(i18n.tr("Open Toolbox"),
                        i18n.tr("Quit Toolbox"),
                        NativeCallbackHolder.hold(TrayIconQuitCallback { quit() }),
                        NativeCallbackHolder.hold(TrayIconCallback { x, y, _ -> toggleWindowVisibility(Point(x, y), true) }))

                }

            } catch (t: Throwable) {
                // Reached when building the menu or icons, or the fallback itself, throws; the
                // error is logged and construction goes on.
                Logger.error(t, "Failed to create tray icon")

            }
            // Linux always returns a zero pointer, even when an icon is shown, so withLocation
            // yields Point.zero there.
            Pointer(0)
        }

        enabled && OS.isWindows -> {
            val trayIcon = NativeInteropWin32.showTrayIcon(WString(i18n.tr("Open Toolbox")),
                WString(i18n.tr("Quit Toolbox")),
                NativeCallbackHolder.hold(TrayIconQuitCallback { quit() }),
                NativeCallbackHolder.hold(TrayIconCallback { x, y, forceShow -> toggleWindowVisibility(Point(x, y), forceShow) }))


            // The hook thread is created unstarted; the JVM starts it at shutdown to remove the
            // Windows icon.
            Runtime.getRuntime()
                .addShutdownHook(thread(start = false) { NativeInteropWin32.removeTrayIcon(trayIcon) })

            uiGlobalState.launch { }

            trayIcon
        }

        else -> Pointer(0L)
    }

    fun withLocation(action: (Point) -> Unit) {
        // A zero pointer means no native handle exists, so the action gets Point.zero without any
        // native call.
        if (trayIconPtr == Pointer(0L)) {
            action(Point.zero)
        } else if (OS.isWindows) {
            // The action runs inside the callback that the native call receives, not after it
            // returns.
            NativeInteropWin32.withTrayIconLocation(trayIconPtr) { x: Int, y: Int ->
                action(Point(x, y))
            }
        } else if (OS.isMac) {
            // Applies the same -220/+5 offset as the macOS click callback, so both paths place the
            // window alike.
            NativeInteropMacOs.withMenubarIconLocation(trayIconPtr) { x: Double, y: Double ->
                // Align the app window to the tray's x and y but 5px under it and 220px to the left
                action(Point((x.toInt() - 220), (y.toInt() + 5)))
            }
        } else {
            action(Point.zero)
        }
    }

}
