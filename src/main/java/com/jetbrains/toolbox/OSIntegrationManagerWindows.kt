/*
 * Provides Windows-specific install, uninstall and shell integration for the application. install
 * copies the running application directory into a timestamped bin.new folder beside the per-user
 * bin directory. It then swaps that folder in through a bin.old backup with retries, records
 * uninstall metadata in the HKCU registry and calls runProduct. The other overrides drive
 * Win32Integration for Start menu shortcuts, autorun, the jetbrains protocol handler and the user
 * PATH, and use cmd or Explorer to open URLs and files.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.util.FileUtil
import java.io.File
import java.time.Instant
import org.tinylog.kotlin.Logger

/**
 * The class is responsible for enabling required OS integration (if any) on Windows
 */
class OSIntegrationManagerWindows : OSIntegrationManagerImpl {

  constructor(commandLine: CommandLine, logFile: File) : super(commandLine, logFile)

  companion object {
    /**
     * Appends given `newEntry` to the given PATH `oldPath`, considering the correct separator.
     * If `oldPath` already contains an equivalent path, returns `null`.
     */
    internal fun appendToPath(oldPath: String, newEntry: String): String? {
      // Cause Windows is case-insensitive, checking only for an exact-case entry is not sufficient: the path can use different casing.
      val item = oldPath.split(StandardPaths.pathSeparator).find { it.equals(newEntry, true) }
      // Any entry equal to the new one ignoring case counts as present, so the caller leaves the
      // registry untouched.
      if (item != null) {
        return null
      }

      // Empty segments are dropped and a separator follows every entry: with ';' as the separator,
      // "C:\a;;C:\b" plus "C:\c" becomes "C:\a;C:\b;C:\c;".
      return (oldPath.split(StandardPaths.pathSeparator) + newEntry)
        .filter { it.isNotEmpty() }
        .joinToString("") { it + StandardPaths.pathSeparator }
    }
  }

  override fun install(installTarget: String) {
    // Any Throwable from the copy and swap is logged and turns into false instead of propagating.
    var isUpdated: Boolean = try {
      installToBinDirectoryWindowsImpl(binDir)
      true
    }
    catch (t: Throwable) {
      Logger.error(t, "Failed to install application: ${t.message}")
      false
    }

    // runProduct runs whether or not the install succeeded, and before the failure is reported.
    runProduct(binDir, isUpdated)

    if (!isUpdated) {
      errorResult("Failed to install")
    }
  }

  private val binDir: File
    get() {
      return StandardPaths.appLocalDataLocationFile / "bin"
    }

  override fun uninstall() {
    Win32Integration.removeStartMenuShortcut()
    Win32Integration.removeAutoRunEntry()
    Win32Integration.unregisterProtocolHandler("jetbrains")

    Win32Integration.deleteRegKey(Win32Integration.RegistryHive.RegistryHive_HKCU, "Software\\JavaSoft\\Prefs\\JetBrains\\jetprofile")
    Win32Integration.deleteRegKey(Win32Integration.RegistryHive.RegistryHive_HKCU, "Software\\JavaSoft\\Prefs\\JetBrains\\privacy_policy")

  }

  override fun ensureOSIntegration(runOnStartup: Boolean) {
    // Snapshot builds and debug runs register no shortcut, protocol handler or autorun entry.
    if (!Build.isSNAPSHOT && !commandLine.isDebug()) {
      Win32Integration.ensureStartMenuShortcut()
      Win32Integration.registerProtocolHandler("jetbrains", OS.applicationExecutable)
      ensureAutorun(runOnStartup)
    }
  }

  override fun ensureAutorun(enabled: Boolean) {
    if (Build.isSNAPSHOT) {
      return
    }
    if (enabled) {
      Win32Integration.ensureAutoRunEntry()
    } else {
      Win32Integration.removeAutoRunEntry()
    }
  }

  override fun openFile(filename: String) {
    val canonicalPath = File(filename).canonicalPath
    Win32Integration.openExplorerAndSelect(canonicalPath)
  }

  override fun openUrl(url: String) {
    // The empty quoted argument fills the title slot of start, so the quoted URL is taken as the
    // target; a rejected URL or a failed command falls back to the base implementation.
    if (canPassToCmdStart(url) && tryRunSystemExecutable("cmd", "/c", "start \"\" \"$url\"")) {
      return
    }

    Logger.info("Failed to use 'cmd /c start' to open $url, trying to find browser executable")
    super.openUrl(url)
  }

  private fun canPassToCmdStart(url: String): Boolean {
    // Quotes, percent signs and control characters could end the quoted argument or trigger
    // variable expansion in cmd.
    return url.none { it == '"' || it == '%' || it.isISOControl() }
  }

  override fun getFileManagerName(): String {
    return "Explorer"
  }

  override fun createActivationHandler(channelSettings: ChannelSettingsManagerBase, settingsManager: SettingsManager): OSLinks {
    return OSLinksWindows("JetBrains Toolbox", channelSettings)
  }

  override fun openSystemProxySettings() {
    val controlPanel = StandardPaths.findExecutable("control")
    if (controlPanel == null) {
      Logger.warn("Can not find Control Panel executable")
    } else {
      Processes.forkProcessNoWait(controlPanel, listOf("inetcpl.cpl,,4"), null, runAs = Processes.RunAsMode.RunAsUser)
    }
  }

  private fun installToBinDirectoryWindowsImpl(bin: File): Boolean {
    val appDir = bin.absolutePath

    Logger.info("Update: installing application from ${StandardPaths.applicationDir} to $appDir")

    // Both names are the bin path plus a seconds timestamp, so each run gets fresh folder names.
    val binNew = File("$appDir.new${Instant.now().epochSecond}")
    val binOld = File("$appDir.old${Instant.now().epochSecond}")

    try {
      // Leftover bin.new* and bin.old* folders from earlier runs are deleted; a failure here is
      // only logged.
      val oldBins = bin.parentFile.listFiles { _, name -> name.startsWith("bin.new") || name.startsWith("bin.old")} ?: emptyArray()
      oldBins.forEach { it.deleteRecursively() }
    }
    catch (t: Throwable) {
      Logger.warn(t)
    }

    run {
      val message = "Terminating update"
      try {
        // The running application directory is copied into bin.new before the live bin is moved
        // aside.
        StandardPaths.applicationDir.copyRecursively(binNew)
      }
      catch (t: Throwable) {
        errorResult("$message: ${t.message}", t)
      }
    }

    if (bin.exists()) {
      var done = false
      // Up to five attempts one second apart, about five seconds at most, to move the current bin
      // aside.
      for (i in 1..5) {
        try {
          moveFile(bin, binOld)
          done = true
          break
        }
        catch (t: Throwable) {
          Logger.warn("Failed to move bin -> bin.old (attempt #$i): ${t.message}")
          Thread.sleep(1000)
        }
      }

      if (!done) {
        errorResult("Update: unable to rename ${bin.absolutePath} to ${binOld.absolutePath}, terminating update")
      }
    }

    run {
      var done = false
      for (i in 1..5) {
        try {
          moveFile(binNew, bin)
          done = true
          break
        }
        catch (t: Throwable) {
          Logger.warn("Failed to move bin.new -> bin (attempt #$i): ${t.message}")
          Thread.sleep(1000)
        }
      }

      // bin.old is moved back to restore the previous install, but the error is reported whether
      // or not that restore succeeds.
      if (!done) {

        for (i in 1..5) {
          try {
            moveFile(binOld, bin)
            break
          }
          catch (t: Throwable) {
            Logger.warn("Failed to move bin.old -> bin (attempt #$i): ${t.message}")
            Thread.sleep(1000)
          }
        }

        errorResult("Update: unable to rename ${binNew.absolutePath} to ${bin.absolutePath}, terminating update")
      }
    }

    try {
      Win32Integration.writeRegValue(
        Win32Integration.RegistryHive.RegistryHive_HKCU,
        "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Toolbox",
        "DisplayVersion",
        Build.version
      )
      val info = FileUtil.directorySize(bin)
      // Size is in KiB by integer division: 52,428,800 bytes gives 51200; a null result or fewer
      // than 1024 bytes gives 0, and EstimatedSize is then not written.
      val size = (info?.size ?: 0L) / 1_024
      if (size > 0) {
        Win32Integration.writeRegValue(
          Win32Integration.RegistryHive.RegistryHive_HKCU,
          "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Toolbox",
          "EstimatedSize",
          size.toString()
        )
      }
    }
    catch (t: Throwable) {
      Logger.info(t)
    }

    binOld.deleteRecursively()
    Logger.info("Update: successfully updated $bin, restarting from it")

    return true
  }

  override fun addLocationToPath(location: File): Boolean {
    val locationToAdd = location.absolutePath

    val userPath: String = Win32Integration.readRegValue(
      Win32Integration.RegistryHive.RegistryHive_HKCU,
      "Environment",
      "Path"
    )
    // A null result means the location is already listed, so no write happens; the method returns
    // true on both branches.
    val newUserPath = appendToPath(userPath, locationToAdd)
    if (newUserPath == null) {
      Logger.debug("The `$location` location is already in the user PATH (`$userPath`)")
    } else {
      Win32Integration.writeRegValue(
        Win32Integration.RegistryHive.RegistryHive_HKCU,
        "Environment",
        "Path",
        newUserPath
      )
      Logger.debug("The `$location` location is added to the user PATH (`$userPath`)")
    }

    return true
  }
}
