/*
 * Finds IntelliJ-style application bundles in /Applications and the user's ~/Applications, plus
 * one level of ordinary subfolders, and passes each matching bundle's canonical path to
 * scanApplicationByInstallDir; augmentProductCode then tags a product code with -arm64 when the
 * bundle's Info.plist puts arm64 first in its architecture priority.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files

import kotlin.io.readText
import kotlin.text.Regex

import org.tinylog.kotlin.Logger

class DetectedApplicationsScannerMac(
  locals: LocalChannelProvider
) : DetectedApplicationsScanner(locals) {

  override fun scan() {
    Logger.info("Scanning non-local MacOS applications")
    scanDirectory(File("/Applications"))
    scanDirectory(StandardPaths.home / "Applications")
  }

  /**
   * goDeeper is true only for the top call, so /Applications/Tools/X.app is found but
   * /Applications/Tools/Sub/X.app is not; .app bundles and symlinked folders are never entered.
   */
  private fun scanDirectory(dir: File, goDeeper : Boolean = true) {
    // listFiles returns null for a missing or unreadable folder, which is treated as empty.
    val files = dir.listFiles { it.isDirectory } ?: emptyArray<File>()
    for (subDir in files) {
      if (subDir.name.endsWith(".app")) {
        if (canBeIntelliJApplicationName(subDir.name)) {
          scanApplicationByInstallDir(subDir.canonicalPath)
        }
      } else {
        if (!Files.isSymbolicLink(subDir.toPath()) && goDeeper) {
          scanDirectory(subDir, false)
        }
      }
    }
  }

  /**
   * Matches only when arm64 is the first string in the LSArchitecturePriority array.
   */
  private val arm64Regex = Regex("<key>LSArchitecturePriority</key>\\W*<array><string>arm64</string>")

  override fun augmentProductCode(code: String, path: String): String {
    try {
      val contents = (File(path) / "Contents")
      val plistPath = contents / "Info.plist"
      val plistRaw = plistPath.readText()
      if (arm64Regex in plistRaw) {
        return "$code-arm64"
      }
    } catch (ex: Throwable) {
      // an unreadable Info.plist leaves the product code unchanged
    }
    return code
  }

}
