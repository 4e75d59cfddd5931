package com.jetbrains.toolbox

import java.io.File
import kotlinx.coroutines.runBlocking

abstract class OSLinks(protected val channelSettings: ChannelSettingsManagerBase) : ApplicationHandler() {

  /**
   * Return the path to be used by the helper
   * Cases when we only need to store the path and not doing anything with the links
   */
  protected fun storeItemHelperPath(item: LocalFeedItem): String {
    // Persists the path in ".symlink" so a later retrieval gets the same path even if the link
    // name changed meanwhile.
    val path = getItemHelperPathImpl(item, this.getItemLinkName(item))
    val symMarker = getItemHelperPathHolder(File(item.installDir))
    symMarker.writeText(path)

    return path
  }

  protected fun retrieveItemHelperPath(item: LocalFeedItem): String {
    val symMarker = getItemHelperPathHolder(File(item.installDir))
    // The marker is trusted only below 1024 bytes; otherwise the path is recomputed. It is deleted
    // after reading, so a second call recomputes.
    val path = if (symMarker.exists() && symMarker.length() < 1024) symMarker.readText()
    else getItemHelperPathImpl(item, this.getItemLinkName(item))

    symMarker.delete()
    return path
  }

  // platform dependent implementation returning the helper path of the item
  protected abstract fun getItemHelperPathImpl(item: LocalFeedItem, linkName: String): String

  private fun getItemHelperPathHolder(dir: File): File {
    return File(dir, ".symlink")
  }

  protected open fun getItemLinkName(item: LocalFeedItem): String {
    return item.feedItem.name
  }

  /**
   * Gets custom/user-defined name of the product
   *
   * @param item the feed item
   * @return custom name or empty string if user has not defined custom name
   */
  protected fun getCustomName(item: LocalFeedItem): String = runBlocking {
    val channelSettings = channelSettings.loadChannelSettings(item)
    channelSettings?.customName ?: ""
  }

  open fun cleanupOsLinks() {

  }

  // removes the remaining OS links from the update to next version
  // Example, so we don't have two symbolic links or two helper markers
  override fun cleanupBaseImageBeforePatch(baseImageFeedItem: LiteLocalFeedItem) {
    // Drops the helper marker and feed item file from the base image so the patched version does
    // not inherit them.
    val appDir = baseImageFeedItem.applicationDir
    val symLink = getItemHelperPathHolder(appDir)
    symLink.delete()

    val feedItemFile = LocalFeedItem.getFeedItemFile(appDir)
    if (feedItemFile.exists()) feedItemFile.delete()
  }
}
