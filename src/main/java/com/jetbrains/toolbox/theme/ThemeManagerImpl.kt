/*
 * Combines the user's theme setting with the dark-mode flag reported by the operating system into
 * one dark/light StateFlow. The init evaluates once from the current settings, re-evaluates on
 * each settings emission inside the settings manager's scope, and hands nativeThemeCallback to the
 * platform listener. That callback stores the system flag in systemIsDark and re-evaluates, so
 * evaluateTheme is the only writer of the flow.
 */
package com.jetbrains.toolbox.theme

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.ThemeManager
import com.jetbrains.toolbox.datamodel.Theme
import com.jetbrains.toolbox.interop.NativeInteropWin32
import com.jetbrains.toolbox.interop.ThemeCallback
import com.jetbrains.toolbox.theme.linux.LinuxSystemThemeWrapper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class ThemeManagerImpl(private val settingsManager: SettingsManager) : ThemeManager {

    private val _isDarkTheme = MutableStateFlow(false) // initial value will be replaced in the init after we have the settings
    override fun isDarkTheme(): StateFlow<Boolean> = _isDarkTheme.asStateFlow()

    /**
     * Last value reported through nativeThemeCallback; it stays false until a platform listener
     * reports and is read only while the setting is System.
     */
    private var systemIsDark: Boolean = false

    override val nativeThemeCallback = ThemeCallback { isDark ->
        systemIsDark = isDark
        evaluateTheme(settingsManager.settings.value.ui.theme)
    }

    private val systemThemeSupported: Boolean

    init {
        evaluateTheme(settingsManager.settings.value.ui.theme)

        settingsManager.launch {
            settingsManager.settings.collectLatest { ss ->
                evaluateTheme(ss.ui.theme)
            }
        }

        // Must be assigned before the settings update below, which reads it through
        // isSystemThemeSupported. On macOS support is reported as true without a listener being
        // registered here; on Linux it is the result of the initial portal read.
        systemThemeSupported = when {
            OS.isWindows -> {
                NativeInteropWin32.onThemeChange(nativeThemeCallback)
                true
            }
            OS.isMac -> {
                true
            }
            OS.isLinux -> {
                LinuxSystemThemeWrapper().setListenerAndTheme(nativeThemeCallback)
            }
            else -> {
                Logger.warn("Can't determine OS, so won't listen to system theme changes")
                false
            }
        }

        // reset theme option if system theme wasn't determined properly but the theme option is set to system
        settingsManager.settings.update {
            // Example: the Linux portal read fails, so support is false and a stored System
            // becomes Light, while a stored Light or Dark is kept unchanged.
            val theme = if (isSystemThemeSupported() || it.ui.theme != Theme.System) {
                it.ui.theme
            } else {
                Theme.Light
            }
            it.copy(ui = it.ui.copy(theme = theme))
        }

    }

    override fun isSystemThemeSupported(): Boolean {
        return systemThemeSupported
    }

    /**
     * Example: with the setting System and systemIsDark true the flow becomes true; Light and Dark
     * ignore the system flag.
     */
    internal fun evaluateTheme(userSelectedTheme: Theme) {
        _isDarkTheme.value = when (userSelectedTheme) {
            Theme.System -> systemIsDark
            Theme.Light -> false
            Theme.Dark -> true
        }
    }
}
