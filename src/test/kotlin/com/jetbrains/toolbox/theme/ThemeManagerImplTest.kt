/*
 * Checks System theme handling on Linux through the desktop portal's settings. The test starts its
 * own session bus and a python portal script, then builds ThemeManagerImpl on fixture settings. A
 * manager made before the portal is up reports no support and rewrites a stored System theme to
 * Light. A manager made after follows the portal's colour scheme and its later changes, until the
 * user picks a fixed theme.
 */
package com.jetbrains.toolbox.theme

import com.jetbrains.toolbox.StartFixture
import com.jetbrains.toolbox.datamodel.Theme
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.DBus

/**
 * The system theme on Linux through the desktop portal's settings, on a private session bus
 * (dbus-daemon) with the portal stand-in stubs/desktop/portal-settings (/usr/bin/python3 with python3-dbus, -gi).
 */
class ThemeManagerImplTest {
  /**
   * Starts a child process with extra environment; its stderr is discarded so an unread pipe
   * cannot fill up and block it.
   */
  private fun start(vararg command: String, env: Map<String, String> = emptyMap()): Process =
    ProcessBuilder(*command).apply { environment().putAll(env) }.redirectError(ProcessBuilder.Redirect.DISCARD).start()

  @Test
  fun `System follows the portal's color-scheme and its changes, even while the shared session connection is not yet on the bus, a chosen theme wins, and without a portal System falls back to Light`() = runBlocking<Unit> {
    // --print-address writes the bus address as the first output line, and --nofork keeps the
    // daemon as this child, so destroy ends it.
    val bus = start("dbus-daemon", "--session", "--nofork", "--print-address")
    val address = bus.inputStream.bufferedReader().readLine()
    // The address is set as a system property for code in this JVM and passed in env to child
    // processes, so both sides use the private bus.
    System.setProperty("DBUS_SESSION_BUS_ADDRESS", address)
    val portal = "stubs/desktop/portal-settings"
    val env = mapOf("DBUS_SESSION_BUS_ADDRESS" to address)
    var server: Process? = null
    var shared: DBusConnection? = null
    try {
      StartFixture(""", "ui": {"theme": "System"}""").use { f ->
        val unsupported = ThemeManagerImpl(f.settings)
        // With no portal on the bus yet, support is false and the stored System theme has been
        // changed to Light.
        assertEquals(false to Theme.Light, unsupported.isSystemThemeSupported() to f.settings.settings.value.ui.theme)

        server = start("/usr/bin/python3", portal, "dark", env = env)
        // Blocks until the portal's name is on the bus, up to 20 s, so the manager below does not
        // start before the portal.
        start("gdbus", "wait", "--session", "--timeout", "20", "org.freedesktop.portal.Desktop", env = env).waitFor()
        // The shared connection as another caller's first getConnection leaves it for a moment: handed out, on
        // the bus, its own bus proxy not yet set.
        shared = DBusConnectionBuilder.forAddress(address).withRegisterSelf(false).build()
          .also { it.getRemoteObject("org.freedesktop.DBus", "/org/freedesktop/DBus", DBus::class.java).Hello() }
        // Sets System again, because the first manager replaced it with Light.
        f.settings.settings.update { it.copy(ui = it.ui.copy(theme = Theme.System)) }
        val themes = ThemeManagerImpl(f.settings)
        // The portal was started with dark, so the new manager reports support and a dark theme as
        // soon as it is built.
        assertEquals(true to true, themes.isSystemThemeSupported() to themes.isDarkTheme().value)

        // Tells the running portal to switch to light; the manager must pick up the change within
        // 10 s.
        start("/usr/bin/python3", portal, "set", "light", env = env).waitFor()
        withTimeout(10_000) { themes.isDarkTheme().first { !it } }
        // A fixed Dark choice wins over the portal, which still says light.
        f.settings.settings.update { it.copy(ui = it.ui.copy(theme = Theme.Dark)) }
        withTimeout(10_000) { themes.isDarkTheme().first { it } }
      }
    } finally {
      // Stops everything started here and clears the property, so no later test reaches for the
      // dead bus.
      shared?.close()
      server?.destroy()
      bus.destroy()
      System.clearProperty("DBUS_SESSION_BUS_ADDRESS")
    }
  }
}
