/*
 * Defines the window's shortcuts as top-level Hotkey values, each built from one key alone, from
 * one modifier and a key, or from a list of modifiers and a key. Most of them use the platform
 * menu modifier.
 */
package compose.navigation

import com.jetbrains.toolbox.OS
import java.awt.event.KeyEvent

// The window's keyboard shortcuts. The menu modifier is Command on macOS and Ctrl elsewhere.
private val menu = if (OS.isMac) KeyEvent.VK_META else KeyEvent.VK_CONTROL

val navigateBack = Hotkey(KeyEvent.VK_ESCAPE)
val search = Hotkey(menu, KeyEvent.VK_F)
val quitApp = Hotkey(menu, KeyEvent.VK_Q)
val navigateToSettings = Hotkey(menu, KeyEvent.VK_COMMA)
val checkForUpdates = Hotkey(menu, KeyEvent.VK_R)
val updateSelectedTool = Hotkey(menu, KeyEvent.VK_U)
/**
 * Uses the same U key as updateSelectedTool; the added Shift here, or Alt on the next line, tells
 * the three shortcuts apart.
 */
val updateAll = Hotkey(listOf(menu, KeyEvent.VK_SHIFT), KeyEvent.VK_U)
val updateToolbox = Hotkey(listOf(menu, KeyEvent.VK_ALT), KeyEvent.VK_U)
val navigateToKitchenSink = Hotkey(listOf(menu, KeyEvent.VK_SHIFT), KeyEvent.VK_K)
val projectHide = Hotkey(KeyEvent.VK_DELETE)
val projectAddToFavorites = Hotkey(menu, KeyEvent.VK_D)
val dragUp = Hotkey(listOf(KeyEvent.VK_ALT, KeyEvent.VK_SHIFT), KeyEvent.VK_UP)
val dragDown = Hotkey(listOf(KeyEvent.VK_ALT, KeyEvent.VK_SHIFT), KeyEvent.VK_DOWN)
val changeTabToTools = Hotkey(menu, KeyEvent.VK_1)
val changeTabToProjects = Hotkey(menu, KeyEvent.VK_2)
val changeTabToServices = Hotkey(menu, KeyEvent.VK_3)
/**
 * Tab switching uses Ctrl itself rather than the menu modifier, so it stays Ctrl+Tab on macOS too.
 */
val changeTab = Hotkey(KeyEvent.VK_CONTROL, KeyEvent.VK_TAB)
val changeTabBack = Hotkey(listOf(KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT), KeyEvent.VK_TAB)
