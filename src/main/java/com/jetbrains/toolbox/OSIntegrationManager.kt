/*
 * Declares platform-specific desktop integration: opening URLs, paths, logs and files in system
 * apps, clipboard access, proxy settings, finding old paths and configuration folders, adding a
 * folder to PATH, and checking for a secret store.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.IntelliJConfiguration
import java.io.File

interface OSIntegrationManager {
  fun openUrl(url: String)
  fun openLogFile()
  /**
   * When psiName is omitted, the lookup under installDir uses "idea.log".
   */
  fun locateToolLogFile(installDir: File, psiName: String = "idea.log"): Boolean
  fun openPath(codePath: String)
  fun openEventLog(fileName: String)
  fun editFile(pathToFile: String)
  fun getFileManagerName(): String

  fun getFromClipboard(): String
  fun setToClipboard(data: String)
  fun openSystemProxySettings()
  fun getOldPaths(oldPath: List<String>): List<Pair<String, File>>
  fun getOldConfigPaths(plugins: List<String>, newVersion: IntelliJConfiguration): List<String>
  fun addLocationToPath(binariesFolder: File): Boolean

  /**
   * Whether a secret store (the keychain a tool keeps its safe storage in) is available.
   */
  fun hasSecretService(): Boolean
}
