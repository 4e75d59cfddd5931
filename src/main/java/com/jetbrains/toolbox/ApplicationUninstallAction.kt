package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.interop.Win32Integration
import java.io.File
import java.time.Instant
import kotlinx.coroutines.delay
import org.tinylog.kotlin.Logger

/**
 * <p>
 * The uninstall action for already-installed tools.
 * <p>
 * This class is used both for feed-tools and detected-tools
 * (see [LocalFeedItem.isDetected]). It performs the following steps:
 * </p>
 * <ol>
 * <li>Compute the channel directory of the currently-installed version.</li>
 * <li>If that directory doesn't exist → throw, "no versions installed".</li>
 * <li>Call [checkRunningApplications] (OS-specific process-use detection).
 *     It may return a *different* path than [installedToolChannel] — on
 *     Windows the check moves the directory aside and returns the new path.</li>
 * <li>If the versions are detected (see [LocalFeedItem.isDetected]):
 *     <ul>
 *     <li>On Windows without uninstaller: log an error and fall through.</li>
 *     <li>On Windows with uninstaller: run the uninstaller exe and remove nothing.</li>
 *     <li>On macOS: `rm -rf` with raw and then elevated privilege if needed.</li>
 *     <li>On Linux: just delete the directory.</li>
 *     <li>Otherwise: throw.</li>
 *     </ul>
 * </li>
 * <li>If not detected-tools: remove the channel directory from the main
 *     Toolbox directory. On failure check if the parent directory
 *     (application type dir) is empty and delete it if so.</li>
 * </ol>
 *
 * @param item the tool-entry that has to be uninstalled.
 * @param progress the [ActionProgress] that is used to update the progress dialog.
 */
internal class ApplicationUninstallAction(
  private val item: LocalFeedItem,
  private val progress: ActionProgress
) {

  suspend fun start() {
    progress.update(i18n.tr("Uninstalling…"))
    var installedToolChannel = item.channel.channelDirectory
    if (!installedToolChannel.exists()) {
      errorResult("No versions of application type ${item.feedItem.applicationType} were installed")
    }
  
    
    try {
      // Detected tools skip the Windows move because their uninstaller or install directory is
      // used instead of the channel directory.
      installedToolChannel = checkRunningApplications(installedToolChannel, skipMoving = item.isDetected)
    } catch (t: Throwable) {
      // errorResult is expected not to return; otherwise deletion would continue on a directory
      // still in use.
      errorResult("${item.feedItem.presentableFullNameAndVersion}${t.message}")
    }

    if (item.isDetected) {
      if (OS.isWindows && item.uninstaller == null){
        Logger.error("Detected application without uninstaller" + item.applicationDir)
      }

      val uninstaller = item.uninstaller
      // When an uninstaller exists it owns removal entirely; nothing is deleted afterwards, even
      // if it fails.
      if (OS.isWindows && uninstaller != null) {
        try {
          Processes.executeProcessAndWait(
            File(uninstaller),
            emptyList()
          )
        } catch (e: Exception) {
          // Do not delete anything that might be still present. The uninstaller is the way to go.
          Logger.error(e, "Running uninstaller (" + uninstaller + ") failed, skipping uninstall")
          return
        }
        // We don't remove any folder after running Windows uninstaller
        return
      }
      val installDirectory = item.installDir
      if (OS.isMac) {
        try {
          Processes.executeProcessAndWait(
            File("/bin/rm"),
            listOf("-rf", installDirectory)
          )
        } catch (t: Throwable) {
          Logger.warn(t, "Failed to remove" + installDirectory + " by rm -rf :" + t.message)
          // These characters would break out of the single-quoted shell string nested in the
          // double-quoted AppleScript string, so elevation is refused instead.
          if (installDirectory.contains('\'') || installDirectory.contains('"') || installDirectory.contains('\\')) {
            Logger.error("Install directory" + installDirectory + "contains one of the special symbols (', \", \\), not using elevation")
          } else {
            val shellScript = "rm -rf '$installDirectory'"
            // Runs the same rm through osascript so macOS prompts for administrator rights when
            // the plain rm failed.
            val osaScript = "do shell script \"$shellScript\" with administrator privileges"
            try {
              Processes.executeProcessAndWait(File("/usr/bin/osascript"), listOf("-e", osaScript))
            } catch (t: Throwable) {
              Logger.error(t, "Failed to remove" + installDirectory + " by elevated rm -rf :" + t.message)
            }
          }
        }
        return
      }
      if (OS.isLinux) {
        val dir = File(installDirectory)
        // The Boolean result is ignored; a partial delete is not reported.
        dir.deleteRecursively()
        return
      }
      // Reached on Windows without uninstaller and on any other OS.
      errorResult("${item.feedItem.presentableFullNameAndVersion}: manually installed application could not be removed from Toolbox")
    }
    Logger.info("Removing directory $installedToolChannel")
    try {
      // deleteRecursively reports failure by returning false, so this catch only sees thrown
      // errors such as security exceptions.
      installedToolChannel.deleteRecursively()
    } catch (e: Throwable) {
      val appTypeDir = installedToolChannel.parentFile
      val children = appTypeDir.list()
      // A null list means the parent is unreadable or missing; it is then treated as empty and
      // removal is attempted anyway.
      if (children == null || children.isEmpty()) {
        appTypeDir.deleteRecursively()
      }
    }
  }
  
  companion object {
    private fun listOfNonEmpty(vararg path: String): List<String> = path.filter { !it.isEmpty() }

    /**
     * Detect whether the given install directory is still in use by a running process.
     *
     * <ul>
     *  <li>macOS — scans running processes for paths of the directory.</li>
     *  <li>Linux — scans `/proc/PID/cwd` symlinks.</li>
     *  <li>Windows — lists running process paths and checks for match; then tries to
     *      **move** the directory aside with retries. If the move succeeds, the
     *      moved-aside path is used for deletion in the next step. If it fails,
     *      the directory is still locked → throw (tool still running).</li>
     * </ul>
     *
     * @param dir             the installation directory
     * @param skipMoving      whether to skip the Windows move (detected-tool case)
     * @return the (potentially renamed) directory that the caller should delete
     */
    suspend fun checkRunningApplications(dir: File, skipMoving: Boolean): File {
      if (OS.isMac) {
        // Several spellings of the path are scanned because a process may report the absolute,
        // canonical or relative form; listOfNonEmpty drops empty ones so an empty string never
        // matches every process.
        if (Processes.scanForProcessesFromPath(listOfNonEmpty(dir.absolutePath, dir.canonicalPath, dir.path))) {
          Logger.info("Detected running process with our application path. Application may be running")
          errorResult("  is still running. Will not remove it.")
        }
      }
      if (OS.isLinux) {
        if (Processes.scanProcPidCwd(listOfNonEmpty(dir.path, dir.canonicalPath, dir.absolutePath))) {
          Logger.info("Detected running process with our application path. Application may be running")
          errorResult(" is still running. Will not remove it.")
        }
      }
      if (OS.isWindows) {
        val processesPaths = Win32Integration.listPathsOfWindowsRunningProcesses()
        // Substring match on the canonical path, so a process whose path merely starts with this
        // directory's name, such as a sibling with a longer name, also blocks removal.
        if (processesPaths.any { it.contains(dir.canonicalPath) }) {
          Logger.info("Detected running process with our application path. Application may be running")
          errorResult(" is still running. Will not remove it.")
        }
        if (!skipMoving) {
          // Move the directory aside before removal, retrying with a delay while it is locked.

          val tempDir = File(dir.canonicalPath + ".remove-" + Instant.now().toEpochMilli())
          val maxAttemts = 3
          var moved = false
          var attempt = 0

          // Makes at most maxAttemts tries: attempt counts 1..3 and the loop breaks before a
          // fourth, so the longest wait is about two seconds of delay.
          loop@while (true) {
            when {
              (attempt < maxAttemts) -> attempt++
              else -> break@loop
            }

            if (attempt != 1) {
              // Wait before retrying the move.
              delay(1000L)
            }
            try {
              // A move fails while any file inside is open, so a successful move both proves
              // nothing holds the directory and frees the original path at once.
              moveFile(dir, tempDir, false)
              moved = true
              Logger.info("Succeeded to move ${dir} to $tempDir")
              break@loop
            } catch (e: Throwable) {
              Logger.info("Failed to move ${dir} into ${tempDir}. Path is locked. Application may be running, attempt No: $attempt")
            }
          }
          if (!moved) {
            errorResult(" is still running. Will not remove it.")
          }
          // From here the caller deletes tempDir, not dir; returning dir would delete a path that
          // no longer exists.
          return tempDir
        }
      }
      return dir
    }
  }
}
