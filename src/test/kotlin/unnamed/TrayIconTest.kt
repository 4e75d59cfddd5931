/*
 * Checks the tray item on Linux. The test runs a private session bus and a python watcher script,
 * and creates a TrayIcon whose callbacks record into a queue. The script clicks menu entries by
 * their label. A notification sent in between, with no notification server on the bus, must not
 * break the connection the tray item uses.
 */
package unnamed

import com.jetbrains.toolbox.NotificationsLinux
import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.ThemeManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.accounts.SignInHarness.Companion.fake
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

/**
 * The tray item on a private session bus (dbus-daemon) with the panel's stand-in
 * stubs/desktop/status-notifier-watcher (/usr/bin/python3 with python3-dbus, -gi).
 */
class TrayIconTest {
  /**
   * Starts a child process with extra environment; its stderr is discarded so an unread pipe
   * cannot fill up and block it.
   */
  private fun start(vararg command: String, env: Map<String, String> = emptyMap()): Process =
    ProcessBuilder(*command).apply { environment().putAll(env) }.redirectError(ProcessBuilder.Redirect.DISCARD).start()

  @Test
  fun `the tray item registers with the watcher, its menu shows the window and quits, also after a notification`() = runBlocking {
    val bus = start("dbus-daemon", "--session", "--nofork", "--print-address")
    val address = bus.inputStream.bufferedReader().readLine()
    System.setProperty("DBUS_SESSION_BUS_ADDRESS", address)
    val env = mapOf("DBUS_SESSION_BUS_ADDRESS" to address)
    val watcher = "stubs/desktop/status-notifier-watcher"
    val server = start("/usr/bin/python3", watcher, env = env)
    try {
      // Waits until the watcher's name is on the bus, up to 20 s, so the tray item finds the
      // watcher when it registers.
      start("gdbus", "wait", "--session", "--timeout", "20", "org.kde.StatusNotifierWatcher", env = env).waitFor()
      // Calls arrive over the bus rather than from the test's own code, so a blocking queue lets
      // the test wait for each one with a timeout.
      val calls = LinkedBlockingQueue<String>()
      val uiState = UIGlobalState()
      // The show callback records its point and force flag; the quit callback records quit.
      TrayIcon(true, fake<ThemeManager>(), uiState, { point, force -> calls += "show $point $force" }, { calls += "quit" })

      assertEquals(0, start("/usr/bin/python3", watcher, "click", "Open Toolbox", env = env).waitFor())
      // Open Toolbox must show the window at Point.zero with force set.
      assertEquals("show ${Point.zero} true", calls.poll(10, TimeUnit.SECONDS))
      // no notification server here: the call fails, and the bus connection the tray item lives on stays
      NotificationsLinux(uiState).showInfoMessage("Internal mode enabled")
      assertEquals(0, start("/usr/bin/python3", watcher, "click", "Quit Toolbox", env = env).waitFor())
      // Quit still arrives after the failed notification, so the tray item's connection survived
      // it.
      assertEquals("quit", calls.poll(10, TimeUnit.SECONDS))
    } finally {
      // Stops the watcher and the bus, and clears the property for later tests.
      server.destroy()
      bus.destroy()
      System.clearProperty("DBUS_SESSION_BUS_ADDRESS")
    }
  }
}
