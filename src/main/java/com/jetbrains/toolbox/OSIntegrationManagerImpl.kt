/*
 * Shared base for per-OS desktop integration. It runs the startup mode chosen on the command line
 * (uninstall, install, or normal system integration), opens files, paths and URLs through the
 * subclass's openFile or an external browser, and finds old IDE config directories by a
 * name-plus-version pattern. It also appends a PATH export to shell profile files, relaunches the
 * app executable, and wraps the system clipboard. Subclasses supply install, uninstall, autorun,
 * openFile and the profile file list, and the companion's create picks the subclass for the
 * running OS.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.IntelliJConfiguration
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.interop.logsDirectory
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.regex.Pattern

abstract class OSIntegrationManagerImpl(
  protected val commandLine: CommandLine,
  private val logFile: File
) : OSIntegrationManager {
  abstract fun install(targetLocation: String)
  abstract fun uninstall()
  /**
   * Does nothing in snapshot builds or debug runs. An ExitAfterStartupTaskPerformedException
   * thrown from here or an override is caught by performStartupTasks as a finished startup task.
   */
  open fun ensureOSIntegration(runOnStartup: Boolean) {
    if (Build.isSNAPSHOT || commandLine.isDebug()) return
    ensureAutorun(runOnStartup)
  }
  abstract fun ensureAutorun(enabled: Boolean)
  abstract fun openFile(path: String)

  /**
   * Editing is routed through openUrl, so the filename is handed to a browser as its argument.
   */
  override fun editFile(filename: String) = openUrl(filename)

  override fun openEventLog(eventLogPath: String) {
    openPath(eventLogPath)
  }

  /**
   * Candidates are tried in order, and the first one found on the system is launched and ends the
   * search.
   */
  override fun openUrl(url: String) {

    val candidates = listOf("google-chrome", "firefox", "mozilla")
    for (candidate in candidates) {
      if (tryRunSystemExecutable(candidate, url)) return
    }
    Logger.error("Didn't find any executable to handle $url")
  }

  abstract fun createActivationHandler(
    channelSettingsManager: ChannelSettingsManagerBase,
    settingsManager: SettingsManager
  ) : OSLinks

  override fun openLogFile() {
    try {
      openFile(logFile.absolutePath)
    } catch (e: Exception) {
      Logger.error(e, "Can't open log file, skipping")
    }
  }


  /**
   * Splits a pattern like "/x/y/Foo*" into the readable parent "/x/y" (with environment variables
   * expanded) and a regex for names like "Foo12.3". Returns null and logs at debug level for
   * malformed input.
   */
  private fun processPattern(pattern: String): Pair<File, Regex>? {
    // check if the pattern looks like
    // dir/to/scan/with/*
    val starIndex = pattern.lastIndexOf('*')
    // Rejects any pattern whose last character is not '*'.
    if (starIndex != pattern.length - 1) {
      Logger.debug("Malformed directory pattern, expected the only * as the last character, but was $pattern")
      return null
    }
    val dir = pattern.substring(0, pattern.length - 1)
    val patternPath = File(dir).toPath()
    val namePart = patternPath.fileName?.toString()
    // A path with no name element, such as a root, has no file name.
    if (namePart == null) {
      Logger.debug("Malformed directory pattern $pattern, no filename")
      return null
    }
    val parentPart = patternPath.parent?.toString()
    if (parentPart == null) {
      Logger.debug("Malformed directory pattern $pattern, no parent")
      return null
    }

    return try {
      val parentPartExpanded = parentPart.expandEnvironmentVariables()
      // Pattern.quote keeps the prefix literal, and group 1 captures the version made of digits
      // and dots.
      val match = Regex("${Pattern.quote(namePart)}([0-9.]+)")
      File(parentPartExpanded) to match
    } catch (e: Exception) {
      Logger.debug("Malformed directory pattern $pattern", e)
      null
    }
  }

  override fun getOldConfigPaths(patterns: List<String>, config: IntelliJConfiguration): List<String> {
    val defaultPattern = "." + config.directory
    // The caller's patterns are extended with one built from the home directory and "." plus the
    // configuration's directory name.
    val allPatterns = patterns + (StandardPaths.home.path + StandardPaths.separator + defaultPattern)
    val configFileName = config.recentProjectsFilename

    return getOldPaths(allPatterns)
      .map { (_, dir) ->
        val oldPath = dir.div("config").div("options")
        val newPath = dir.div("options")
        listOf(
          oldPath.div(configFileName),
          newPath.div(configFileName)
        ).map { it.absolutePath }
      }
      .flatten()
      .filter { File(it).exists() }
  }


  /**
   * Returns directories matching the given patterns.
   * Each pattern should be a valid path with the following form
   *
   * path/to/product/configs/DirectoryName*
   */
  override fun getOldPaths(patterns: List<String>) : List<Pair<String, File>> =
    patterns.flatMap { pattern ->

      val (parent, strippedName) = processPattern(pattern) ?: return@flatMap emptyList()

      // The parent must exist, be a directory and be readable, or the pattern contributes nothing.
      val matchingDirectories = parent.takeIf {
        it.exists() && it.isDirectory && it.canRead()
      }
      if (matchingDirectories == null) return@flatMap emptyList()

      // listFiles returns null on an I/O error, which is treated as no matches. Results keep
      // listing order and are not sorted by version.
      matchingDirectories.listFiles()?.asSequence()
        ?.filter { it.isDirectory }
        ?.map {
          // matchEntire needs the whole name to match. "Foo12.3" yields "12.3", while
          // "Foo12.3-old" and a bare "Foo" are skipped.
          val matchResult = strippedName.matchEntire(it.name)
          val ver = matchResult?.groups?.get(1)?.value
          if (ver == null) null else ver to it
        }
        ?.filterNotNull()
        ?.toList() ?: emptyList()

    }

  /**
   * Returns false when the log is missing or when openFile throws anything, including errors.
   */
  override fun locateToolLogFile(logsDirectoryPath: File, logFileName: String): Boolean {

    val log = logsDirectoryPath.div(logFileName)
    if (!log.exists()) return false

    return try {
      openFile(log.absolutePath)
      true
    } catch (t: Throwable) {
      Logger.error(t, t.message ?: "Failed to locate the tool log file: ${log.absolutePath}")
      false
    }
  }

  /**
   * Environment variables are expanded before opening, and failures are logged rather than
   * rethrown.
   */
  override fun openPath(path: String) {
    try {
      openFile(path.expandEnvironmentVariables())
    } catch (e: Exception) {
      Logger.error(e, "Can't open path, skipping")
    }
  }

  /**
   * Extends Throwable rather than Exception, so catch (e: Exception) blocks such as the one in
   * openPath let it pass.
   */
  class ExitAfterStartupTaskPerformedException(message: String) : Throwable(message)

  /**
   * Uninstall mode is checked first, then install mode, and both return true. Otherwise OS
   * integration runs, and the result is the integrate-into-system flag.
   */
  fun performStartupTasks(settingsManager: SettingsManager): Boolean {
    if (commandLine.isUninstallMode()) {
      Logger.info("Uninstalling")
      uninstall()
      openUrl("https://www.jetbrains.com/toolbox-app/uninstall/")
      return true
    }
    if (commandLine.isInstallMode()) {
      // On Windows only, and only when a process id to wait for was given, startup pauses 5
      // seconds before installing.
      if (commandLine.getWaitForPid() > 0) {
        if (OS.isWindows) {
          Logger.info("Waiting additional 5 seconds to let OS unblock files")
          Thread.sleep(5000)
        }
      }

      val installTarget = commandLine.getInstallTarget()
      Logger.info("Installing to $installTarget...")
      // An install failure still returns true but turns off automatic installation of updates in
      // the settings.
      try {
        install(installTarget)
      } catch (t: Throwable) {
        Logger.error("Failed to install Toolbox App update " + t.message)

        // need to do something to fallback in case of failing to update
        settingsManager.settings.update {
          it.copy(update = it.update.copy(installAutomatically = false))
        }
      }
      return true
    }

    try {
      ensureOSIntegration(settingsManager.settings.value.autostart)
    } catch (e: ExitAfterStartupTaskPerformedException) {
      Logger.info(e.message)
      return true
    }
    return commandLine.isIntegrateIntoSystem()
  }

  /**
   * Re-applies autorun from the current autostart value on every call, whichever setting changed.
   */
  fun onSettingsChange(settingsManager: SettingsManager) {
    ensureAutorun(settingsManager.settings.value.autostart)
  }

  /**
   * Defaults to no files, so addLocationToPath returns false unless a subclass overrides this.
   */
  protected open fun profileFiles(): List<File> = emptyList()

  protected fun File.ifExists(): File? {
    return if (exists()) this else null
  }

  /**
   * @return true if the line is already present or at least one profile file was updated
   */
  override fun addLocationToPath(location: File): Boolean {
    // For location /opt/tb this builds export PATH="$PATH:/opt/tb", and the duplicate check below
    // compares it as an exact line.
    val line = "export PATH=\"\$PATH:${location.absolutePath}\""

    var atLeastOneProfileUpdated = false
    // Unwritable or symlinked profiles are skipped. If any profile already has the exact line, the
    // method returns true at once without touching the remaining files.
    for (profileFile in profileFiles()) {
      val fileContent = if (profileFile.exists()) {
        if (!profileFile.canWrite()) {
          Logger.debug("The profile file $profileFile is not writable, skipping")
          continue
        }

        if (Files.isSymbolicLink(profileFile.toPath())) {
          Logger.warn("The profile file $profileFile is a symbolic link, skipping")
          continue
        }

        val existingContent = profileFile.readText()
        if (existingContent.lineSequence().contains(line)) return true

        // An existing profile is renamed to a .bak file and then recreated with its old content
        // plus the new block, so it is skipped if the rename fails.
        val backup = File("${profileFile.absolutePath}.bak")
        if (!profileFile.renameTo(backup)) {
          Logger.debug("Couldn't back up ${profileFile.absolutePath} to ${backup.absolutePath}")
          continue
        }

        existingContent
      } else {
        ""
      }

      // Missing profiles reach here with empty content and are created fresh.
      if (!profileFile.createNewFile()) {
        Logger.debug("Couldn't create ${profileFile.absolutePath}")
        continue
      }

      Logger.info("Adding ${location.absolutePath} to PATH in $profileFile")

      try {
        profileFile.writeText(fileContent + "\n\n# Added by Toolbox App\n" + line + "\n\n")
      } catch (e: IOException) {
        Logger.debug(e, "Couldn't write to ${profileFile.absolutePath}")
      }

      atLeastOneProfileUpdated  = true
    }
    return atLeastOneProfileUpdated
  }

  /**
   * Clears the UI log, its zip and the cef-data and cef-cache directories, ignoring any failure.
   * It then starts the app executable in bin, telling it to wait for this process and whether the
   * update succeeded, and forwards the minimize and debug flags.
   */
  fun runProduct(bin: File, isUpdated: Boolean): Boolean {
    // delete UI log if it exists
    try {
      logsDirectory.div("toolbox-ui.log").delete()
      logsDirectory.div("toolbox-ui.log.zip").delete()
    } catch (t: Throwable) {
      Logger.warn(t, "Failed to delete toolbox-ui.log")
    }
    try {
      StandardPaths.appLocalDataLocationFile.div("cef-data").deleteRecursively()
      StandardPaths.appLocalDataLocationFile.div("cef-cache").deleteRecursively()
    } catch (e: Throwable) {
      //do nothing
    }

    val file = bin.div(OS.applicationExecutable.name)
    Logger.info("Launching $file")
    val environment: MutableList<String> =
      mutableListOf("--wait-for-pid", OS.PID.toString(), if (isUpdated) "--update-successful" else "--update-failed")
    if (commandLine.isMinimize()) environment.add("--minimize")
    if (commandLine.isDebug()) environment.add("--debug")

    val errorMessagePrefix = "startup failed"
    try {
      Processes.forkProcessNoWait(
        file,
        environment,
        bin,
        runAs = Processes.RunAsMode.RunAsUser
      )
    } catch (t: Throwable) {
      errorResult("$errorMessagePrefix: ${t.message}", t)
    }

    // Logs the launch and returns true.
    return Logger.info("successfully started $file").let { true }
  }


  /**
   * Windows and macOS always have their system keychain.
   */
  override fun hasSecretService(): Boolean = true

  override fun getFromClipboard(): String {
    // The cast assumes text content, and getData throws when the clipboard has no string flavor.
    return clipboard.getData(DataFlavor.stringFlavor) as String
  }

  override fun setToClipboard(text: String) {
    val selection = StringSelection(text)
    // The selection is also passed as the clipboard owner.
    clipboard.setContents(selection, selection)
  }

  /**
   * Lazy, so the AWT toolkit is only touched on first clipboard use.
   */
  private val clipboard by lazy {
    Toolkit.getDefaultToolkit().systemClipboard
  }

  companion object {
    /**
     * Throws IllegalStateException when the OS is none of Windows, Linux or macOS.
     */
    fun create(commandLine: CommandLine, logFile: File): OSIntegrationManagerImpl {
      return when {
        OS.isWindows -> OSIntegrationManagerWindows(commandLine, logFile)
        OS.isLinux -> OSIntegrationManagerLinux(commandLine, logFile)
        OS.isMac -> OSIntegrationManagerMac(commandLine, logFile)
        else -> error("Unknown OS")
      }
    }

    /**
     * Returns false only when the executable cannot be found. The process starts in the
     * application directory and is not waited on.
     */
    fun tryRunSystemExecutable(executable: String, vararg args: String): Boolean {
      val execPath = StandardPaths.findExecutable(executable)
      if (execPath == null) {
        Logger.error("Cannot find system executable for $executable")
        return false
      }
      Processes.forkProcessNoWait(execPath, args.toList(), StandardPaths.applicationDir)
      return true
    }

    /**
     * Same as tryRunSystemExecutable, but the working directory is the filesystem root.
     */
    fun tryRunSystemExecutableFromFSRoot(executable: String, vararg args: String): Boolean {
      val execPath = StandardPaths.findExecutable(executable)
      if (execPath == null) {
        Logger.error("Cannot find system executable for $executable")
        return false
      }
      Processes.forkProcessNoWait(execPath, args.toList(), File("/"))
      return true
    }

  }
}
