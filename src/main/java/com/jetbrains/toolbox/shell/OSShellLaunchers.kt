/*
 * Keeps one launcher shell script per installed IntelliJ-platform or Fleet application in step
 * with install, change, refresh and uninstall events. Each create or remove runs under one mutex.
 * It first reads a marker file in the channel directory that holds the path of the last script
 * written, then deletes that script. On create, it writes a fresh marker and script. The marker is
 * what lets a script be found and deleted after its name or folder setting changes.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.OsShellScriptsManager
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.isAllowedFilename
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

class OSShellLaunchers(private val mySelfSettings: SettingsManagerImpl, private val osShellScriptsManager: OsShellScriptsManager) : ApplicationHandler() {
  /**
   * Serializes create and remove, so one event's marker read, delete and rewrite never interleave
   * with another's for the same channel.
   */
  private var myLock = Mutex()

  override val name = "Shell Scripts"

  override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
    createShellScript(item)
  }

  override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem, progress: ActionProgress) {
    createShellScript(item)
  }

  override suspend fun onApplicationRemoved(item: LocalFeedItem) {
    // shell script files are only removed when application is actually uninstalled
  }


  override suspend fun onApplicationUninstalled(item: LocalFeedItem, progress: ActionProgress?) {
    removeShellScript(item)
  }

  override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
    createShellScript(item)
  }

  suspend fun createShellScript(item: LocalFeedItem) {
    myLock.withLock {
      val intellijPlatform = item.feedItem.intelliJPlatform != null
      val fleet = item.feedItem.applicationType == "Fleet"
      if (!intellijPlatform && !fleet) return
      // The recorded script is deleted even when its name is unchanged. If resolveLinkFileName
      // then returns null, the old script and marker are gone and nothing new is written.
      loadAndRemoveLinkFile(item) // remove old shell script

      val linkFilename = resolveLinkFileName(item) ?: return
      val markerFile = resolveMarkerFile(item)
      markerFile.parentFile.mkdirs()
      // The marker is written before the script, so a failed generation below still leaves a
      // marker pointing at the intended path.
      markerFile.writeText(linkFilename)

      val linkFile = File(linkFilename)
      linkFile.parentFile.mkdirs()

      // Fleet is tested first, so an item that matches both goes through the IO-dispatcher path.
      // The IntelliJ path runs on the caller's dispatcher.
      when {
        fleet -> createScriptsForFleet(item, linkFile)
        intellijPlatform -> createScriptsForIntellij(item, linkFile)
      }
    }
  }

  /**
   * Creates the Fleet shell scripts on the IO dispatcher, as this work is blocking.
   */

  private suspend fun createScriptsForFleet(item: LocalFeedItem, linkFile: File) {
    runInterruptible(Dispatchers.IO) {
      createScriptsForFleetAction(item, linkFile)
    }
  }

  /**
   * Fleet's launcher is started the same way as an IntelliJ-based tool's.
   */
  private fun createScriptsForFleetAction(item: LocalFeedItem, linkFile: File) {
    createScriptsForIntellij(item, linkFile)
  }

  private fun createScriptsForIntellij(item: LocalFeedItem, linkFile: File) {
    val pLinkText = try {
      OSShellLaunchersGenerator.generateShellScript(item)
    } catch (e: Exception) {
      Logger.error(e, "Failed to generate shell script")
      // The previous script was already deleted in createShellScript, so a generation failure
      // leaves no script for this item.
      return
    }

    linkFile.writeText(pLinkText, OS.systemCharset)
    // On Windows only the text is written; no permission bits are changed.
    if (!OS.isWindows) {
      // Readable and executable by everyone, writable only by the owner.
      linkFile.setReadable(true, false)
      linkFile.setWritable(true, true)
      linkFile.setExecutable(true, false)
    }

    Logger.debug("OSShellLaunchers.activate. created $linkFile")
  }

  private suspend fun removeShellScript(item: LocalFeedItem) {
    myLock.withLock {
      if (item.feedItem.intelliJPlatform == null && item.feedItem.applicationType != "Fleet") return
      val oldFile = loadAndRemoveLinkFile(item)
      val linkFile = resolveLinkFileName(item)
      // Deletes the script at the currently resolved path when it differs from the recorded one.
      // For example, a marker holding ".../idea" with settings now resolving ".../idea2" removes
      // both files.
      if (linkFile != null && oldFile != linkFile) {
        File(linkFile).delete()
        Logger.debug("OSShellLaunchers.deactivate. remove $linkFile")
      }
    }
  }

  private fun resolveLinkFileName(item: LocalFeedItem): String? {
    // With no links folder from the manager, no path is produced and no script is created.
    val shellLinksFolder = osShellScriptsManager.getShellLinksFolderOrDefault(mySelfSettings.settings.value) ?: return null

    val name = osShellScriptsManager.resolveShellScriptName(item)
    if (name == null) {
      Logger.debug("Item $item has no shell_script_name")
      return null
    }

    if (!isAllowedFilename(name)) {
      Logger.debug("Item name $name is not allowed")
      return null
    }

    return shellLinksFolder + StandardPaths.separator + name
  }

  /**
   * Loads and deletes shell script file name that is associated with app for which shell script is removed or updated.
   * Changing shell script name will remove old script and create new shell script
   */
  private fun loadAndRemoveLinkFile(item: LocalFeedItem): String {
    var pointerFile = ""
    val markerFile = resolveMarkerFile(item)
    if(markerFile.exists()) {
      // A marker of 1024 bytes or more is not read, so no script is deleted, but the marker itself
      // is still removed below.
      if(markerFile.length() < 1024) {
        pointerFile = markerFile.readText()
        File(pointerFile).delete()
        Logger.debug("OSShellLaunchers::remove $pointerFile")
      }
    }
    markerFile.delete()
    return pointerFile
  }

  fun resolveMarkerFile(item: LocalFeedItem): File {
     // Because the marker lives in the channel directory, each channel tracks exactly one script.
     return File(item.channel.channelDirectory, ".shellLink")
  }
}
