/*
 * Keeps a Windows ".lnk" shortcut for each installed item whose package has a non-empty command,
 * pointing at that command under the install dir. The shortcut path is the link name, optionally
 * prefixed by pathInfix. Creating it goes through storeItemHelperPath, while refresh and uninstall
 * use retrieveItemHelperPath. Each create also rewrites Desktop and pinned TaskBar shortcuts that
 * point into the item's channel directory, and cleanupOsLinks deletes shortcuts in the
 * applications location whose target no longer exists.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Win32Integration
import java.io.File
import org.tinylog.kotlin.Logger

/**
 * pathInfix, when non-empty, is placed before each link name with a backslash.
 */
class OSLinksWindows(private val pathInfix: String,
                     channel_settings: ChannelSettingsManagerBase) : OSLinks(channel_settings) {

  /**
   * Returns null when the command is empty or resolving it throws (the error is logged). Otherwise
   * it returns the absolute path of the command under installDir.
   */
  private fun resolveShortcutTargetPath(item: LocalFeedItem): String? {
    val packageType = item.feedItem.`package`
    if (packageType.command.isEmpty()) {
      return null
    }
    return try {
      getPathUnderRootDirectory(File(item.installDir), packageType.command).absolutePath
    }
    catch (t: Throwable) {
      Logger.error(t)
      null
    }
  }

  override val name: String
    get() = "OSLinks"

  override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
    createShortcut(item)
  }

  override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem, progress: ActionProgress) {
    createShortcut(item)
  }

  override suspend fun onApplicationRemoved(item: LocalFeedItem) {
  }

  override suspend fun onApplicationUninstalled(item: LocalFeedItem, progress: ActionProgress?) {
    if (item.feedItem.`package`.command.isEmpty()) {
      return
    }
    removeApplicationShortcut(item, retrieveItemHelperPath(item))
  }

  /**
   * The old shortcut is removed only if the path changed, and the shortcut is then always created
   * or updated at the current path.
   */
  override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
    val oldLinkAppPath = retrieveItemHelperPath(item)
    val newLinkAppPath = getItemHelperPathImpl(item, getItemLinkName(item))

    if (newLinkAppPath != oldLinkAppPath) {
      removeApplicationShortcut(item, oldLinkAppPath)
    }
    createShortcut(item)
  }

  /**
   * A non-empty custom name replaces baseName entirely. Otherwise the quality name is appended for
   * any channel other than "ch-0". With infix "Apps" and name "Foo Beta" this gives "Apps\Foo
   * Beta".
   */
  override fun getItemHelperPathImpl(item: LocalFeedItem, baseName: String): String {
    val customNameTemplate = replaceRestrictedCharsAndTruncate(getCustomName(item))
    var name: String

    if (customNameTemplate.isEmpty()) {
      name = baseName
      val feedItem = item.feedItem
      if (item.channelId != "ch-0") {
        name += " ${feedItem.quality.name}"
      }
    } else {
      name = customNameTemplate
    }

    return if (pathInfix.isEmpty()) name else "$pathInfix\\$name"
  }

  /**
   * Does nothing off Windows or when no target resolves. ".lnk" is added if missing, and the
   * description is the custom name or else the full name and version.
   */
  private fun ensureApplicationShortcut(item: LocalFeedItem, linkName: String) {
    if (!OS.isWindows) {
      return
    }
    val targetPath = resolveShortcutTargetPath(item)
    val customName = getCustomName(item)

    if (targetPath != null) {
      Win32Integration.ensureShortcut(if(linkName.endsWith(".lnk")) linkName else "$linkName.lnk",
                                 customName.ifEmpty { item.feedItem.presentableFullNameAndVersion },
                                 targetPath)
    }
  }

  private fun removeApplicationShortcut(item: LocalFeedItem, linkName: String) {
    Win32Integration.removeShortcut(if(linkName.endsWith(".lnk")) linkName else "$linkName.lnk")
  }

  private fun createShortcut(item: LocalFeedItem) {
    if (item.feedItem.`package`.command.isEmpty()) {
      return
    }

    // The main shortcut is written at the path storeItemHelperPath returns.
    ensureApplicationShortcut(item, storeItemHelperPath(item))

    val channelDir = item.channel.channelDirectory

    Logger.debug("Updating TaskBar and Desktop shortcuts for $channelDir")
    // The TaskBar folder is reached by going up two levels from the roaming data location. Folders
    // that do not exist are skipped.
    for (directory in listOf(StandardPaths.desktopLocation, StandardPaths.appRoamingDataLocationFile / "../../Microsoft/Internet Explorer/Quick Launch/User Pinned/TaskBar")) {
      if (!directory.exists()) {
        continue
      }
      val items = directory.listFiles { candidate: File ->
        candidate.isFile && candidate.extension == "lnk"
      } ?: emptyArray()

      items.forEach {
        val shortcutTarget = Win32Integration.readShortcutTarget(it)
        // Only shortcuts whose target starts with the channel dir's canonical path are rewritten,
        // in place at their own path, so they point at the current command.
        if (shortcutTarget != null && shortcutTarget.target.startsWith(channelDir.canonicalPath)) {
          Logger.debug("Updating shortcut ${it.absolutePath}")
          ensureApplicationShortcut(item, it.absolutePath)
        }
      }
    }
  }

  override fun cleanupOsLinks() {
    val targetDir = if (pathInfix.isNotEmpty()) {
      StandardPaths.applicationsLocationFile / pathInfix
    }
    else {
      StandardPaths.applicationsLocationFile
    }
    Logger.info("Cleaning up outdated shortcuts in $targetDir")

    targetDir.listFiles()?.forEach {
      //todo check if not a shortcut
      val shortcutTarget = Win32Integration.readShortcutTarget(it)
      // Entries that do not read as shortcuts give null and are kept. Only shortcuts whose target
      // path is gone are deleted.
      if (shortcutTarget != null && !File(shortcutTarget.target).exists()) {
        Logger.debug("Removing outdated shortcut $it")
        it.delete()
      }
    }
  }
}
