/*
 * Removes one installed build. It reports progress and returns early if the install directory is
 * missing. It then checks that directory for running applications, runs the callback, and deletes
 * the marker file and the checked directory, in that order.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.i18n.i18n
import java.io.File
import org.tinylog.kotlin.Logger

internal class ApplicationRemoveBuildAction(private val item: LocalFeedItem, private val callback: suspend () -> Unit, private val progress: ActionProgress) {
  suspend fun start() {
    progress.update(i18n.tr("Removing…"), false)

    val applicationDir = File(item.installDir)
    Logger.info(
      "Removing $item from $applicationDir. $item"
    )

    if (!applicationDir.exists()) {
      Logger.warn("Nothing to remove. Directory${applicationDir}does not exist")
      return
    }
    // A failed check is passed to errorResult with the item's full name and the exception message.
    val checkedDir = runCatching {
      ApplicationUninstallAction.checkRunningApplications(applicationDir, false)
    }
      .getOrElse { t -> errorResult("${item.feedItem.presentableFullNameAndVersion}${t.message}", t) }

    // The callback runs before any file is deleted.
    callback()
    removeMarkerFile()
    // Deletes the directory returned by the running-application check rather than applicationDir.
    removeApplicationDir(item.feedItem, checkedDir)
  }

  private fun removeMarkerFile() {
    val feedItemFile = item.getFeedItemFile()
    if (feedItemFile.exists()) feedItemFile.delete()
  }

  private fun removeApplicationDir(item: RemoteFeedItem, appDir: File) {
    if (appDir.exists()) {
      appDir.deleteRecursively()
    }
    else {
      errorResult("No versions of application type ${item.applicationType} were installed")
    }
  }
}
