/*
 * Handles macOS integration: self-update by replacing the installed app bundle and relaunching it,
 * autorun through a LaunchAgents plist, and opening files, URLs and settings through `open` and
 * `osascript`. In install, a write probe on the target folder sets canUpdate. That flag decides
 * whether the bundle is replaced and which update flag the relaunched app receives. Autorun writes
 * or deletes a single plist under ~/Library/LaunchAgents, and SNAPSHOT builds never touch it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.IntelliJConfiguration
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.interop.logsDirectory
import java.io.File
import kotlin.io.writeText
import org.tinylog.kotlin.Logger

class OSIntegrationManagerMac(commandLine: CommandLine, logFile: File) :
  OSIntegrationManagerImpl(commandLine, logFile) {
  /**
   * Replaces the bundle at installTarget with a copy of the running application directory, then
   * starts the copied executable with this process's PID so it can wait for this process to exit.
   */
  override fun install(installTarget: String) {
    val ourPath = StandardPaths.applicationDir

    var canUpdate = true

    val installTargetFile = File(installTarget)
    // If writing this probe fails, canUpdate becomes false, so rm, cp, chmod and the .feed cleanup
    // are skipped and the restarted app gets --update-failed.
    val testFile = installTargetFile / ".testFile"

    try {
      testFile.writeText("test")
    }
    catch (e: Throwable) {
      Logger.error("Failed to write test file $testFile")
      // but still try to continue
      canUpdate = false
    }

    // The probe is deleted whether or not the write succeeded.
    testFile.delete()

    Logger.debug("Moving new verion from $ourPath to $installTarget")

    if (canUpdate) {
      try {
        Logger.info("Removing older app from $installTarget")
        // The target is removed first because `cp -R` into an existing directory would nest the
        // source inside it rather than replace it.
        Processes.executeProcessAndWait(File("/bin/rm"), listOf("-rf", installTarget))
      }
      catch (t: Throwable) {
        Logger.error("Failed to remove older app from $installTarget ${t.message}")
        errorResult("")
      }

      try {
        Logger.info("Copying newer app from ${ourPath.absolutePath} to $installTarget")
        Processes.executeProcessAndWait(File("/bin/cp"), listOf("-fRv", ourPath.absolutePath, installTarget))
      }
      catch (t: Throwable) {
        Logger.error("Failed to copy new files from${ourPath} to $installTarget${t.message}")
        errorResult("")
      }

      try {
        val chmod = File("/bin/chmod")
        Processes.executeProcessAndWait(chmod, listOf("-fR", "g+w", installTarget))
      }
      catch (t: Throwable) {
        // A chmod failure is only a warning and does not call errorResult, unlike failures of rm
        // and cp.
        Logger.warn("Failed to chmod new files at $installTarget to allow write for group: ${t.message}")
      }

      try {
        // Any .feed file in the freshly copied bundle is removed, and failures are logged only at
        // debug level.
        val feedFile = File(installTarget) / ".feed"
        if (feedFile.exists()) {
          feedFile.delete()
        }
      }
      catch (t: Throwable) {
        Logger.debug(t)
      }
    }

    try {
      // Falls back to /usr/bin/touch when touch is not found by findExecutable; a failure here is
      // logged and the relaunch still goes ahead.
      Processes.forkProcessNoWait(StandardPaths.findExecutable("touch") ?: File("/usr/bin/touch"), listOf(installTarget))
    }
    catch (t: Throwable) {
      Logger.error("Failed to touch application folder: ${t.message}")
    }

    // For example, PID 1234 with minimize and debug on and a successful copy gives
    // --update-successful --wait-for-pid 1234 --minimize --debug.
    val args = mutableListOf(if (canUpdate) "--update-successful" else "--update-failed", "--wait-for-pid", OS.PID.toString())
    if (commandLine.isMinimize()) {
      args.add("--minimize")
    }

    if (commandLine.isDebug()) {
      args.add("--debug")
    }

    try {
      Processes.forkProcessNoWait(installTargetFile / "Contents" / "MacOS" / "jetbrains-toolbox", args)
    }
    catch (e: Throwable) {
      Logger.error("Failed to re-start application")
      errorResult("")
    }

    if (!canUpdate) {
      // This runs after the relaunch, so the new process still starts with --update-failed before
      // the error is reported.
      errorResult("Can not access $installTarget")
    }
  }

  override fun uninstall() {
    ensureAutorun(false)
  }

  override fun ensureOSIntegration(runOnStartup: Boolean) {
    // Snapshot and debug runs leave autorun unchanged.
    if (Build.isSNAPSHOT || commandLine.isDebug()) return

    ensureAutorun(runOnStartup)
  }

  override fun ensureAutorun(enabled: Boolean) {
    if (Build.isSNAPSHOT) return

    val dir = StandardPaths.home / "Library" / "LaunchAgents"
    val plist = dir / "com.jetbrains.toolbox.plist"

    if (enabled) {
      dir.mkdirs()

      Logger.info("Registering autorun via $plist")
      // The agent runs applicationFile with --minimize at load and sends its stdout and stderr to
      // log files in logsDirectory.
      plist.writeText("""<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
<plist version="1.0">
  <dict>
    <key>Label</key>
    <string>com.jetbrains.toolbox</string>
    <key>ProgramArguments</key>
    <array>
       <string>${StandardPaths.applicationFile}</string>
       <string>--minimize</string>
    </array>
    <key>RunAtLoad</key>
    <true/>
    <key>StandardOutPath</key>
    <string>${logsDirectory / "launchd-stdout.log"}</string>
    <key>StandardErrorPath</key>
    <string>${logsDirectory / "launchd-stderr.log"}</string>
  </dict>
</plist>""")
    } else {
      Logger.info("Removing autorun via $plist")
      plist.delete()
    }
  }

  override fun openFile(filename: String) {
    // escape for an AppleScript string literal
    val escaped = filename.replace("\\", "\\\\").replace("\"", "\\\"")
    runOsaScript("tell application \"Finder\" to reveal POSIX file \"$escaped\"")
  }

  override fun editFile(filename: String) {
    // Opens the file with the default text editor; there is no fallback when `open -t` fails.
    if (tryRunSystemExecutable("open", "-t", filename)) return
  }

  override fun openUrl(url: String) {
    // If `open` fails, the base class's browser lookup is used instead.
    if (tryRunSystemExecutable("open", url)) return
    Logger.info("Failed to use 'open' to open ${url}, trying to find browser executable")
    super.openUrl(url)
  }

  override fun getFileManagerName() = "Finder"

  override fun createActivationHandler(channelSettings: ChannelSettingsManagerBase, settingsManager: SettingsManager): OSLinks {
    return OSLinksMacApp(
      StandardPaths.home / "Applications" / "JetBrains Toolbox",
      channelSettings,
      settingsManager)
  }

  override fun openSystemProxySettings() {
    runOsaScript("""tell application "System Preferences"
activate
reveal anchor "Proxies" of pane id "com.apple.preference.network"
end tell""")
  }

  override fun openEventLog(eventLogPath: String) {
    val args = listOf("-t", eventLogPath)
    try {
      // The `!!` throws when `open` is not found, which also leads to the openPath fallback.
      Processes.forkProcessNoWait(StandardPaths.findExecutable("open")!!, args)
    }
    catch (e: Throwable) {
      Logger.error("open $eventLogPath failed")
      openPath(eventLogPath)
    }
  }

  override fun getOldConfigPaths(patterns: List<String>, config: IntelliJConfiguration): List<String> {
    // The current config directory is appended to the patterns, and each match maps to its
    // options/recentProjectsFilename file.
    return getOldPaths(patterns + (StandardPaths.configLocationFile.absolutePath + StandardPaths.separator + config.directory)).map {
      (it.second / "options" / config.recentProjectsFilename).absolutePath
    }
  }

  override fun profileFiles(): List<File> {
    // bash prefers .bash_profile, then .bash_login, then .profile even if it is missing; zsh uses
    // .zprofile; any other shell or an unset SHELL gets .profile.
    val shell = System.getenv("SHELL")
    if (shell != null) {
      if (shell.endsWith("bash")) {
        val file = (StandardPaths.home / ".bash_profile").ifExists() ?: (StandardPaths.home / ".bash_login").ifExists() ?: (StandardPaths.home / ".profile")
        return listOf(file)
      } else if (shell.endsWith("zsh")) {
        val file = StandardPaths.home / ".zprofile"
        return listOf(file)
      }
    }

    Logger.debug("Can't find profile, unknown shell $shell")

    // We can't guess a file, give the user a nice ~/.profile for compat
    return listOf(StandardPaths.home / ".profile")
  }

  private fun runOsaScript(script: String) {
    // The process is forked without waiting, so script errors are not reported to callers.
    Processes.forkProcessNoWait(File("/usr/bin/osascript"), listOf("-e", script))
  }
}
