/*
 * Finds Linux installs through .desktop entries in the standard application directories, plus
 * ~/.gnome/apps when it exists. An entry counts when its StartupWMClass starts with "jetbrains-".
 * The install directory is derived from Exec, or from Icon for BAMF-wrapped commands. Each
 * directory without a .feed entry goes to the base scanApplicationByInstallDir.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.jvm.JvmStatic
import kotlin.text.Regex
import org.tinylog.kotlin.Logger

class DetectedApplicationsScannerLinux(locals: LocalChannelProvider) : DetectedApplicationsScanner(locals) {

  companion object {
    @JvmStatic
    fun getAllDesktopEntriesLocations(): List<File> {
      val applicationDirs = StandardPaths.applicationDirs
      val gnomeApps = StandardPaths.home / ".gnome/apps"
      return if (gnomeApps.exists()) applicationDirs + gnomeApps else applicationDirs
    }

    @JvmStatic
    fun walkDesktopEntriesLocations(desktopEntriesLocations: List<File>, consume: (path: String, desktopFilesParsed: Map<String, String>) -> Unit) {
      desktopEntriesLocations.forEach {
        // listFiles returns null for a missing or unreadable directory, which is treated as having
        // no entries.
        val desktopEntries = it.listFiles { _, name -> name.endsWith(".desktop") } ?: emptyArray()
        desktopEntries.forEach { e ->
          val desktopFilesParsed = parseDesktopFile(e)
          consume(e.absolutePath, desktopFilesParsed)
        }
      }
    }
  }

  fun findInstallDirs(customDesktopEntriesLocations: List<File>? = null): Set<String> {
    // Custom locations replace the defaults entirely; the result is a set, so duplicate
    // directories from several entries collapse.
    val desktopEntriesLocations: List<File> = customDesktopEntriesLocations ?: getAllDesktopEntriesLocations()
    Logger.debug("Checking directories for pre-installed apps $desktopEntriesLocations")

    val result = mutableSetOf<String>()
    // JetBrains apps are recognized by a StartupWMClass beginning with "jetbrains-"
    walkDesktopEntriesLocations(desktopEntriesLocations) { f, desktopFilesParsed ->
      try {
        val maybeJetBrainsApp = desktopFilesParsed["StartupWMClass"]?.startsWith("jetbrains-") == true
        if (maybeJetBrainsApp) {
          // Returning from the lambda skips only this entry.
          val folderPath = detectInstallationPath(desktopFilesParsed) ?: return@walkDesktopEntriesLocations
          // skip paths containing ch-<number>/<version>
          val re = Regex("ch-\\d+/[0-9.]+")
          // For example, "/home/u/apps/ch-0/233.1234/bin" matches the pattern and is not added.
          if (!re.containsMatchIn(folderPath)) {
            result.add(folderPath.removePrefix("\""))
          }
        }
      } catch (t: Throwable) {
        Logger.info(t, "findInstallDirs ($f):")
      }
    }

    return result
  }

  private fun detectInstallationPath(desktopFilesParsed: Map<String, String>): String? {
    // For example, Exec "/opt/app/bin/run.sh %f" has parent "/opt/app/bin", which is named "bin",
    // so "/opt/app" is returned.
    val execPath = desktopFilesParsed["Exec"] ?: return null
    // when Exec starts with "env BAMF_DESKTOP_FILE_HINT=", the Icon path is used instead
    val filePath = if (execPath.startsWith("env BAMF_DESKTOP_FILE_HINT=")) {
      desktopFilesParsed["Icon"] ?: return null
    } else {
      execPath
    }

    val parentFile = File(filePath).parentFile ?: return null
    return if (parentFile.name == "bin") {
      parentFile.parent
    } else {
      parentFile.path
    }
  }

  override fun scan() {
    Logger.debug("Scanning non-local Linux applications")
    val installationDirs = findInstallDirs()
    installationDirs.forEach {
      // Directories containing .feed are skipped.
      if (!(File(it) / ".feed").exists()) {
        scanApplicationByInstallDir(it)
      }
    }
  }
}
