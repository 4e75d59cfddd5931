package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.demo.ToolboxUi
import com.jetbrains.toolbox.exitGracefully
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.launch
import unnamed.TrayIcon

/**
 * A click on the tray icon shows or hides the window at the icon.
 */
internal class TrayIconAction(private val ui: ToolboxUi) : (Point, Boolean) -> Unit {
    override fun invoke(location: Point, forceShow: Boolean) {
        ui.toggleWindowVisibility(location, forceShow = forceShow)
    }
}

/**
 * The tray menu's quit: sends the statistics and ends the app.
 */
internal class TrayIconStatistics(
    private val uiGlobalState: UIGlobalState,
    private val statisticsManager: StatisticsManager,
) : () -> Unit {
    override fun invoke() {
        // Launching lets the native menu callback return at once while the statistics are sent.
        uiGlobalState.launch { exitGracefully(statisticsManager, "Quit from the tray icon") }
    }
}

/**
 * The global hotkey shows or hides the window at the tray icon.
 */
internal class GlobalHotkeyAction(private val trayIcon: TrayIcon, private val ui: ToolboxUi) : () -> Unit {
    override fun invoke() {
        trayIcon.withLocation { ui.toggleWindowVisibility(it) }
    }
}

/**
 * A later start of the app with nothing to handle brings the window up at the tray icon.
 */
internal class NativeApiAction(private val trayIcon: TrayIcon, private val ui: ToolboxUi) : () -> Unit {
    override fun invoke() {
        // With forceShow, a later start always brings the window up instead of hiding an open one.
        trayIcon.withLocation { ui.toggleWindowVisibility(it, forceShow = true) }
    }
}
