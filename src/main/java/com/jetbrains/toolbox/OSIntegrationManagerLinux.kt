package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Processes
import java.io.File
import java.io.FileOutputStream
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.interfaces.DBus
import org.tinylog.kotlin.Logger

/**
 * executable is both the copy source for install and the path that ensureOSIntegration tests
 * against the bin directory.
 */
class OSIntegrationManagerLinux(
  commandLine: CommandLine,
  logFile: File,
  private val executable: String = System.getenv("APPIMAGE") ?: StandardPaths.applicationFile.absolutePath
) : OSIntegrationManagerImpl(commandLine, logFile) {

  companion object {
    /**
     * Only the Exec line depends on minimized: the autostart copy gets --minimize, and the menu
     * copy gets %u so the launcher passes an opened URL through.
     */
    fun installDesktopFileTo(dir: File, minimized: Boolean) {
      val desktopFileAbsolutePath = File(dir, "jetbrains-toolbox.desktop").absolutePath

      // Example: with APPIMAGE=/opt/tb.AppImage and minimized false, Exec becomes
      // "/opt/tb.AppImage %u".
      val launchExecutable = (System.getenv("APPIMAGE") ?: StandardPaths.applicationFile.absolutePath) + (if (minimized) " --minimize" else " %u")

      val icon = (StandardPaths.appLocalDataLocationFile / "toolbox.svg").absolutePath

      val initialFields = mutableMapOf(
        "Icon" to icon,
        "Exec" to launchExecutable,
        "Version" to "1.0",
        "Type" to "Application",
        "Categories" to "Development",
        "Name" to "JetBrains Toolbox",
        "StartupWMClass" to "jetbrains-toolbox",
        "Terminal" to "false",
        "MimeType" to "x-scheme-handler/jetbrains;",
        "X-GNOME-Autostart-enabled" to "true"
      )

      // These keys go to writeDesktopFile in their own map, apart from initialFields.
      val customizableFields = mapOf(
        "StartupNotify" to "false",
        "X-GNOME-Autostart-Delay" to "10",
        "X-MATE-Autostart-Delay" to "10",
        "X-KDE-autostart-after" to "panel"
      )
      OSLinksLinux.writeDesktopFile(desktopFileAbsolutePath, initialFields, customizableFields)
      Logger.info("Installed .desktop file to $desktopFileAbsolutePath")

      Logger.info("Adding jetbrains:// protocol handler to mimeapps.list")
      // Any throwable from the lookup or the xdg-mime run is logged here, so a failed scheme
      // registration never undoes the .desktop file that is already written.
      try {
        val xdgMime = StandardPaths.findExecutable("xdg-mime") ?: errorResult("Failed to find xdg-mime executable")
        Processes.executeProcessAndWait(xdgMime, listOf("default", "jetbrains-toolbox.desktop", "x-scheme-handler/jetbrains"))
      }
      catch (t: Throwable) {
        Logger.error(t, "Failed to set jetbrains:// protocol handler")
      }
    }

    /**
     * Copies the bundled SVG over the icon path, then writes the menu entry and refreshes the icon
     * cache. A failed icon copy is only logged, so the entry is still installed.
     */
    fun installDesktopFile() {
      val icon = File(OSLinksLinux.getIconFilename())
      try {
        // An existing read-only icon is made owner-writable first so FileOutputStream can
        // overwrite it.
        if (icon.exists() && !icon.canWrite()) {
          icon.setWritable(true, true)
        }
        javaClass.getResourceAsStream("/toolbox.svg")!!.use { inputStream ->
          FileOutputStream(icon).use { fileOutputStream ->
            inputStream.copyTo(fileOutputStream)
          }
        }
        // The final mode is readable by everyone, writable by the owner only, and never
        // executable.
        icon.setReadable(true, false)
        icon.setWritable(true, true)
        icon.setExecutable(false, false)
      }
      catch (t: Throwable) {
        Logger.error(t, "Failed to install icon for desktop file")
      }

      val applicationDir = StandardPaths.applicationsLocationFile

      if (!applicationDir.exists()) {
        applicationDir.mkdirs()
      }

      installDesktopFileTo(applicationDir, false)
      OSLinksLinux.updateIconCache()
    }

    /**
     * Names are tried in order and the first one found on the search path wins. If none is found,
     * /usr/bin/<first name> is forked blindly, and an empty list throws from first().
     */
    fun runSystemExecutable(executables: List<String>, arguments: List<String> = emptyList()) {
      for (executable in executables) {
        val path = StandardPaths.findExecutable(executable)
        if (path != null) {
          Processes.forkProcessNoWait(path, arguments, null, runAs = Processes.RunAsMode.RunAsUser)
          return
        }
      }
      // If none found, try to run first proposed executable regardless
      val first = File("/usr/bin/", executables.first())
      Processes.forkProcessNoWait(first, arguments, null, runAs = Processes.RunAsMode.RunAsUser)
    }
  }

  /**
   * An empty installTarget means the default bin/<application file name>.
   */
  override fun install(installTarget: String) {
    val binDir = getBinDir()
    binDir.mkdir()
    val destinationPath = if (installTarget.isNotEmpty()) {
      var timeoutInMs = 3000
      // The wait stops once the scan reports false or the budget runs out. Each pass sleeps 1000
      // ms but subtracts 500, so there are at most six passes, about 6 s.
      while (timeoutInMs > 0 && Processes.scanProcPidCwd(listOf(installTarget))) {
        Thread.sleep(1000)
        timeoutInMs -= 500
      }
      installTarget
    } else {
      (binDir / StandardPaths.applicationFile.name).absolutePath
    }
    Logger.info("Installing to $destinationPath")
    // The copy goes to "<dest>.1" first, and the old file is deleted and the copy renamed only
    // after a full copy succeeds.
    val temporaryDestination = "$destinationPath.1"

    var success = true
    try {
      File(executable).copyRecursively(File(temporaryDestination), true)
    }
    catch (e: Throwable) {
      Logger.error("Failed to copy file from $executable to $temporaryDestination")
      success = false
    }

    val destinationFile = File(destinationPath)
    if (success && destinationFile.exists()) {
      success = destinationFile.delete()
      if (!success) {
        Logger.error("Failed to remove $destinationPath")
      }
    }

    if (success) {
      success = File(temporaryDestination).renameTo(File(destinationPath))
      if (!success) {
        Logger.error("Failed to rename file from $temporaryDestination to $destinationPath")
      }
    }

    // The executable bit is set and runProduct is called even after a failure, with success
    // telling runProduct which case it is in.
    File(destinationPath).setExecutable(true)

    runProduct(getBinDir(), success)

    if (!success) {
      errorResult("Failed to update Toolbox App")
    }
  }

  /**
   * File.delete returns false for a missing entry, so uninstalling twice is harmless.
   */
  override fun uninstall() {
    val entry = StandardPaths.applicationsLocationFile / "jetbrains-toolbox.desktop"

    ensureAutorun(false)
    entry.delete()
  }

  override fun ensureOSIntegration(runOnStartup: Boolean) {
    // Failed updates and snapshot builds skip all integration.
    if (commandLine.isUpdateFailed() || Build.isSNAPSHOT) {
      return
    }

    // This is a plain string prefix test against the resolved bin directory, so a symlinked bin
    // still matches its real path.
    if (!executable.startsWith(getBinDir().absolutePath)) {
      Logger.info("Application not installed, installing now")
      install(commandLine.getInstallTarget())
      // The exception ends this startup once the installed copy has been launched.
      throw ExitAfterStartupTaskPerformedException("Toolbox app is installed to .local")
    }

    installDesktopFile()
    super.ensureOSIntegration(runOnStartup)
  }

  private fun getBinDir(): File {
    val binDir = StandardPaths.appLocalDataLocationFile / "bin"

    return try {
      // toRealPath resolves symlinks but throws when the directory does not exist yet, so a fresh
      // install falls back to the unresolved path.
      val binRealDir = binDir.toPath().toRealPath().toFile()
      Logger.info("bin directory resolved to $binRealDir")
      binRealDir
    }
    catch (t: Throwable) {
      Logger.info("bin directory cannot be resolved: ${t.message}")
      binDir
    }
  }

  override fun ensureAutorun(enabled: Boolean) {
    if (Build.isSNAPSHOT) {
      return
    }
    if (enabled) {
      // Enabling writes the minimized entry into the config autostart folder, and disabling
      // deletes only that autostart file.
      val autostartDir = StandardPaths.configLocationFile / "autostart"
      if (!autostartDir.exists()) {
        autostartDir.mkdirs()
      }

      installDesktopFileTo(autostartDir, true)
    }
    else {
      val entry = StandardPaths.configLocationFile / "autostart" / "jetbrains-toolbox.desktop"
      entry.delete()
    }
  }

  override fun openFile(filename: String) {
    // Nautilus receives the file itself, while xdg-open receives its parent directory. If neither
    // tool is found, nothing happens.
    val nautilusApp = StandardPaths.findExecutable("nautilus")

    if (nautilusApp != null) {
      Processes.forkProcessNoWait(nautilusApp, listOf(filename), null, runAs = Processes.RunAsMode.RunAsUser)
      return
    }

    // without nautilus, open the directory containing the file
    val openApp = StandardPaths.findExecutable("xdg-open")
    if (openApp != null) {
      val dir = File(filename).parentFile
      Processes.forkProcessNoWait(openApp, listOf(dir.absolutePath), dir, runAs = Processes.RunAsMode.RunAsUser)
    }
  }

  override fun openUrl(url: String) {
    if (tryRunSystemExecutableFromFSRoot("xdg-open", url)) {
      return
    }

    // gnome-open is tried only when the current desktop name contains GNOME, ignoring case. The
    // base implementation is the last resort.
    if (OS.xdgCurrentDesktop.contains("GNOME", true)) {
      if (tryRunSystemExecutableFromFSRoot("gnome-open", url)) {
        return
      }
    }

    Logger.info("Failed to use desktop services to open $url, trying to find browser executable")
    super.openUrl(url)
  }

  override fun getFileManagerName(): String {
    // The takeIf makes sure the match is an existing regular file.
    val fileManager = StandardPaths.findExecutable("nautilus")?.takeIf { it.isFile && it.exists() }

    return if (fileManager != null) {
      "Nautilus"
    } else {
      "File Manager"
    }
  }

  /**
   * A Secret Service (org.freedesktop.secrets) that runs or can be started on the session bus.
   */
  override fun hasSecretService(): Boolean {
    return try {
      val bus = DBusConnection.getConnection(DBusConnection.DBusBusType.SESSION)
        .getRemoteObject("org.freedesktop.DBus", "/org/freedesktop/DBus", DBus::class.java)
      // A name counts if it has an owner now or if the bus can start it on demand. Any Exception,
      // such as a missing session bus, yields false.
      bus.NameHasOwner("org.freedesktop.secrets") || "org.freedesktop.secrets" in bus.ListActivatableNames()
    } catch (e: Exception) {
      Logger.warn(e, "Can't look for a Secret Service on the session bus")
      false
    }
  }

  override fun createActivationHandler(
    channelSettings: ChannelSettingsManagerBase,
    settingsManager: SettingsManager
  ): OSLinksLinux {
    return OSLinksLinux(StandardPaths.applicationsLocationFile.path, channelSettings)
  }

  override fun openSystemProxySettings() {
    val desktop = System.getenv("XDG_CURRENT_DESKTOP") ?: ""
    // Unity is tested first, so a value like "Unity:GNOME" opens the Unity panel. GNOME matches as
    // a substring, while the remaining desktops must match exactly, so "KDE" only matches that
    // exact string.
    if (desktop.startsWith("Unity")) {
      runSystemExecutable(listOf("unity-control-center"), listOf("network"))
    } else if (desktop.contains("GNOME", true)) {
      runSystemExecutable(listOf("gnome-control-center", "gnome-network-properties"), listOf("network"))
    } else {
      when (desktop) {
        "X-Cinnamon" -> runSystemExecutable(listOf("cinnamon-settings"), listOf("network"))
        "KDE" -> runSystemExecutable(listOf("kcmshell5", "kcmshell4"), listOf("proxy"))
        "MATE" -> runSystemExecutable(listOf("mate-network-properties"))
        else -> Logger.warn("Unknown desktop environment $desktop")
      }
    }
  }

  override fun profileFiles(): List<File> {
    val shell = System.getenv("SHELL")

    if (shell != null) {
      // endsWith matches full shell paths such as /usr/bin/zsh. For bash, the entry after .profile
      // is the first of .bash_profile or .bash_login that ifExists keeps, and listOfNotNull drops
      // it when both are missing.
      if (shell.endsWith("bash")) {
        return listOfNotNull(
          StandardPaths.home / ".profile",
          (StandardPaths.home / ".bash_profile").ifExists() ?: (StandardPaths.home / ".bash_login").ifExists()
        )
      }
      if (shell.endsWith("zsh")) {
        return listOfNotNull(
          StandardPaths.home / ".profile",
          (StandardPaths.home / ".zprofile").ifExists()
        )
      }
    }

    // An unset or unrecognized shell falls back to ~/.profile alone.
    Logger.debug("Can't find profile, unknown shell $shell")
    return listOf(StandardPaths.home / ".profile")
  }
}
