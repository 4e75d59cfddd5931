/*
 * Resolves per-OS locations for Toolbox data, configuration, cache, shortcuts and executables
 * once, when the object is first accessed. Most properties pick a branch with `when` on the OS
 * flags and throw IllegalStateException for any other OS, so initialization fails there.
 * Environment variables such as APPDATA and the XDG ones override home-relative defaults where
 * they are read. Initializers run top to bottom, so configLocationFile, toolboxCacheDir and
 * applicationDirs rely on the properties they use being declared above them.
 */
package com.jetbrains.toolbox

import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32Util
import java.io.File

object StandardPaths {
  val home = File(System.getProperty("user.home"))
  val separator = File.separator
  val pathSeparator = File.pathSeparator

  private val appData: String = when {
    OS.isWindows -> System.getenv("APPDATA") ?: "${home.canonicalPath}/AppData/Roaming"
    OS.isMac -> "${home.canonicalPath}/Library/Application Support"
    OS.isLinux -> System.getenv("XDG_DATA_HOME") ?: "${home.canonicalPath}/.local/share"
    else -> throw IllegalStateException("unsupported OS")
  }

  private val appDataLocationFile: File = File(appData) / "JetBrains" / "Toolbox"
  private val appDataLocation = appDataLocationFile.absolutePath

  val applicationsLocationFile = when {
    OS.isLinux -> home / ".local" / "share" / "applications"
    OS.isWindows -> File(appData) / "Microsoft" / "Windows" / "Start Menu" / "Programs"
    OS.isMac -> File("/Applications")
    else -> throw IllegalStateException("unsupported OS")
  }

  val localAppData: String = when {
    OS.isWindows -> Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_LocalAppData) ?: "${home.canonicalPath}/AppData/Local"
    OS.isMac -> "${home.canonicalPath}/Library/Application Support"
    OS.isLinux -> System.getenv("XDG_DATA_HOME") ?: "${home.canonicalPath}/.local/share"
    else -> throw IllegalStateException("unsupported OS")
  }

  /**
   * Only Windows resolves a roaming folder; every other OS gets an empty string as the base of
   * appRoamingDataLocationFile.
   */
  private val roamingAppData: String = when {
    OS.isWindows -> Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_RoamingAppData) ?: "${home.canonicalPath}/AppData/Roaming"
    else -> ""
  }

  val appLocalDataLocationFile: File = File(localAppData) / "JetBrains" / "Toolbox"
  val appRoamingDataLocationFile: File = File(roamingAppData) / "JetBrains" / "Toolbox"
  val appLocalDataLocation: String = appLocalDataLocationFile.absolutePath

  val configLocationFile = when {
    OS.isLinux -> File(System.getenv("XDG_CONFIG_HOME") ?: "${home.canonicalPath}/.config")
    OS.isMac -> home / "Library" / "Preferences"
    OS.isWindows -> appLocalDataLocationFile
    else -> throw IllegalStateException("unsupported OS")
  }

  val toolboxCacheDir = when {
    OS.isWindows || OS.isLinux -> appLocalDataLocationFile / "cache"
    OS.isMac -> File("${home.canonicalPath}/Library/Caches/JetBrains/Toolbox")
    else -> throw IllegalStateException("unsupported OS")
  }

  private val runtimeLocationFile = when {
    // Linux takes XDG_CONFIG_HOME when set, otherwise /run/user/ followed by the user.name
    // property.
    OS.isLinux -> File(System.getenv("XDG_CONFIG_HOME") ?: "/run/user/${System.getProperty("user.name")}")
    OS.isMac -> home / "Library" / "Application Support"
    OS.isWindows -> home
    else -> throw IllegalStateException("unsupported OS")
  }


  val desktopLocation: File = home / "Desktop"

  val applicationDir: File = when {
    OS.isWindows -> OS.applicationExecutable.parentFile
    // On macOS the working directory's grandparent is used: for user.dir
    // /Applications/X.app/Contents/MacOS this gives /Applications/X.app, and applicationFile then
    // points back into Contents/MacOS.
    OS.isMac -> File(System.getProperty("user.dir")).parentFile.parentFile
    else -> File(System.getProperty("user.dir"))
  }

  val applicationFile: File = if (OS.isMac) (applicationDir / "Contents" / "MacOS" / "jetbrains-toolbox") else (applicationDir / "jetbrains-toolbox")

  /**
   * Returns the argument itself if it exists as given, otherwise scans PATH entries in order and
   * returns the first match; null when PATH is unset or nothing matches. On Windows each root
   * tries every PATHEXT suffix before the bare name, e.g. git checks git.COM, git.EXE, then git.
   */
  fun findExecutable(executable: String): File? {
    val path = File(executable)
    if (path.exists()) return path

    val roots = System.getenv("PATH") ?: return null
    for (root in roots.split(pathSeparator)) {
      var pathVariant = File(root, executable)
      if (OS.isWindows) {
        val pathExtVariants = System.getenv("PATHEXT")?.split(pathSeparator)
                              ?: listOf(".com", ".exe", ".bat", ".cmd")
        for (ext in pathExtVariants) {
          pathVariant = File(root, executable + ext)
          if (pathVariant.exists()) return pathVariant
        }
        pathVariant = File(root, executable)
      }

      if (pathVariant.exists()) return pathVariant
    }

    return null
  }

  /**
   * An unset or empty variable yields the defaults without checking they exist; otherwise entries
   * are split on ':', relative ones dropped, duplicates removed and missing directories filtered
   * out, so "/a:rel:/a" gives [/a] if /a exists.
   */
  private fun getXdgDirs(env: String, vararg defaults: String): List<File> {
    val homeXdgDirs = System.getenv(env)
    return if (homeXdgDirs.isNullOrEmpty()) {
      defaults.map { File(it) }
    }
    else {
      homeXdgDirs.split(':')
        .filter { it.isNotEmpty() && it.startsWith('/') }          // If path is relative (doesn't start with /) ignore it
        .distinct()
        .map { File(it) }
        .filter { it.exists() }
    }
  }

  fun getXdgDataDirs(): List<File> = getXdgDirs("XDG_DATA_DIRS", "/usr/local/share", "/usr/share")

  /**
   * Existing applications subdirectories of the XDG data dirs, with applicationsLocationFile
   * appended whether or not it exists; read once at initialization.
   */
  val applicationDirs: List<File> = getXdgDataDirs().map { File(it, "applications") }.filter { it.exists() } + applicationsLocationFile

  val tempDir: File = File(System.getProperty("java.io.tmpdir"))

  private val systemAppData: String = when {
    OS.isLinux -> "/usr/share/jetbrains-toolbox"
    OS.isMac -> "/Library/Application Support/JetBrains/Toolbox"
    // Falls back to C:/ProgramData if the known-folder lookup returns null.
    OS.isWindows -> (Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_ProgramData) ?: "C:/ProgramData") + "/JetBrains/Toolbox"
    else -> throw IllegalStateException("unsupported OS")
  }

  val systemAppDataFile: File = File(systemAppData)
}
