/*
 * Keeps track of the base directory where tools are installed and moves the installed tools when
 * the configured directory changes. The base directory holds an "apps" folder laid out as type,
 * channel and build folders. getChannelDir and getInstallDir build paths into that layout, and
 * LocalApplicationsFeedLoader scans it to produce the local items. onSettingsChange checks free
 * space, moves the apps folder, and only then switches the stored directory and updates the local
 * feed; on a handled failure it writes the old directory back into the settings. The UI shows a
 * progress modal during the move and is returned to normal on success and on each handled failure.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.i18n.i18n
import java.io.File
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

class LocalApplicationsFeed(
  settingsManager: SettingsManager,
  private val uiGlobalState: UIGlobalState,
  private val notifications: Notifications
) {

  /**
   * The base install directory, not its "apps" child. It changes only after a successful move, so
   * abortMoveLocalItems can still write it back as the old value.
   */
  private var applicationsDirectory: File

  init {
    val appDirectory = settingsManager.settings.value.getApplicationInstallDirectory()
      .let { File(it) }
    Logger.info("Using $appDirectory as applications install directory")
    // Only the "apps" child is created here; mkdirs creates the base directory along with it as
    // its parent.
    File(appDirectory, "apps").apply {
      if (!exists()) {
        mkdirs()
      }
    }

    applicationsDirectory = appDirectory
  }

  fun getChannelDir(applicationType: String, channelId: String): File {
    // Example: base /opt/tb, type "typeA" and channel "c1" give /opt/tb/apps/typeA/c1;
    // getInstallDir then appends the build, giving for example /opt/tb/apps/typeA/c1/1.0.
    return File(applicationsDirectory, "apps") / applicationType / channelId
  }

  fun getInstallDir(channelId: String, item: RemoteFeedItem): File {
    return File(getChannelDir(item.applicationType, channelId), item.build)
  }

  /**
   * A fresh loader is built on each call over the current base directory, so a scan after a move
   * reads the new location.
   */
  fun fetchLocalItems(locals: LocalApplications): List<LocalFeedItem> = LocalApplicationsFeedLoader(applicationsDirectory).start(locals)

  fun refreshItem(channel: LocalChannel, installDir: File, item: RemoteFeedItem): LocalFeedItem {
    // Detected channels are sent to errorResult before anything is read from disk.
    if (channel.isDetected) {
      errorResult("Failed to refresh detected application")
    }

    val loader = LocalApplicationsFeedLoader(applicationsDirectory)
    // The loader returns null when the build has no usable marker, and !! turns that into a
    // NullPointerException for the caller.
    return loader.refreshItem(
      channel, installDir.canonicalPath, item
    )!!
  }

  suspend fun onSettingsChange(settingsManager: SettingsManagerImpl, locals: LocalApplications) {
    val newAppDirectory = settingsManager.settings.value.getApplicationInstallDirectory()
      .let { File(it) }
    // File equality compares the paths as given, not canonical paths, so the same folder written
    // differently counts as a change.
    if (applicationsDirectory != newAppDirectory) {
      uiGlobalState.state.value = UIModalState.Progress(
        i18n.tr("Moving installed tools to {{pathToDirectory}}",
          "pathToDirectory" to newAppDirectory.absolutePath
        )
      )
      val oldAppDirectory = getApplicationsDir()

      val aimedDirectory = newAppDirectory / "apps"
      // The move creates the folder, so the space is asked of its nearest existing parent.
      val spaceDirectory = generateSequence(aimedDirectory.absoluteFile) { it.parentFile }.firstOrNull { it.exists() } ?: aimedDirectory
      // Example: if usableSpace reports 0 while freeSpace reports 10 GB, 10 GB is used; if both
      // report 0, the check below is skipped.
      val usableSpace = spaceDirectory.usableSpace.takeIf { it > 0L } ?: spaceDirectory.freeSpace

      // the space check is skipped when the available space is unknown
      if (usableSpace > 0) {
        // The whole old apps folder must fit in the target: needing 12 GB against 10 GB available
        // aborts before anything is moved.
        val neededSpace = getDirectoryInfo(oldAppDirectory).size
        if (neededSpace > usableSpace) {
          Logger.error("Not enough free space on target partition: needed ${humanFileSize(neededSpace)}, available ${humanFileSize(usableSpace)}")
          val errorMessage = i18n.tr(
            "Not enough free space on target partition: needed {{neededSize}}, available {{availableSize}}",
            "neededSize" to humanFileSize(neededSpace),
            "availableSize" to humanFileSize(usableSpace))
          notifications.showErrorMessage(errorMessage)
          // Abort writes the still unchanged base directory back into the settings and clears the
          // progress modal.
          abortMoveLocalItems(settingsManager)
          return
        }
      }

      if (!oldAppDirectory.exists()) {
        Logger.info("Application directory doesn't exist, skip copying")
        // With nothing to move, the target apps folder is created so that later scans find it.
        aimedDirectory.mkdirs()
      } else {
        try {
          moveLocalItems(oldAppDirectory, aimedDirectory)
        } catch (t: Throwable) {
          Logger.error("Failed to change applications directory ${t.message ?: ", please exit all running application"}")
          val errorMessage = i18n.tr("Failed to change applications directory")
          notifications.showErrorMessage(errorMessage)
          abortMoveLocalItems(settingsManager)
          return
        }
      }

      // The directory is switched only after the files are in place, and before the local feed is
      // updated.
      applicationsDirectory = newAppDirectory
      locals.updateLocalFeed()
      uiGlobalState.state.value = UIModalState.Normal
      val infoMessage = i18n.tr("Applications directory changed")
      notifications.showInfoMessage(infoMessage)
    }
  }

  /**
   * Points at the apps folder under the current base directory, which has not been switched yet.
   */
  private fun getApplicationsDir() = File(applicationsDirectory, "apps")

  /**
   * Tries moveFile first and falls back to copying and then deleting; every path that reaches a
   * return yields true.
   */
  private fun moveLocalItems(oldAppDirectory: File, newAppDirectory: File): Boolean {
    Logger.info("Moving installed tools from${oldAppDirectory}to$newAppDirectory")

    // An existing target folder is rejected through errorResult before any file is touched.
    if (newAppDirectory.exists()) {
      Logger.error("Target directory exists")
      errorResult("Target directory exists")
    }

    try {
      moveFile(oldAppDirectory, newAppDirectory)
    } catch (e: Throwable) {
      Logger.error(e, "Failed to move $oldAppDirectory to $newAppDirectory")
      Logger.info("Reverting to copy & delete")

      try {
        // Kotlin's copyRecursively copies the whole tree and by default stops on a file that
        // already exists at the target.
        oldAppDirectory.copyRecursively(newAppDirectory)
      } catch (ee: Throwable) {
        Logger.error(ee, "Failed to copy $oldAppDirectory to $newAppDirectory")
        
        try {
          // try to remove incomplete data
          newAppDirectory.deleteRecursively()
        } catch (eee: Throwable) {
          Logger.error(eee, "Failed to remove newly created directory")
        }

        // Cleanup is attempted before errorResult so that a partial copy is not left at the new
        // location.
        errorResult("Failed to copy $oldAppDirectory to $newAppDirectory")
      }

      Logger.info("Moved all files to $newAppDirectory Removing $oldAppDirectory")
      try {
        // The copy is complete at this point, so a failure to remove the old folder is only logged
        // and the move still counts as done.
        oldAppDirectory.deleteRecursively()
      } catch (ee: Throwable) {
        Logger.error(ee, "Failed to remove old applications directory")
      }

      return true
    }

    Logger.info("Moved all tools to $newAppDirectory")
    return true
  }

  private fun abortMoveLocalItems(settingsManager: SettingsManagerImpl) {
    settingsManager.settings.update { old ->
      old.setApplicationInstallDirectory(applicationsDirectory.absolutePath)
    }
    uiGlobalState.state.value = UIModalState.Normal
  }
}
