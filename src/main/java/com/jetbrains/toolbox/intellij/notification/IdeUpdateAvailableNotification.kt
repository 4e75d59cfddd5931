/*
 * Update offer for an installed IDE, pairing it with the install item it can be updated to.
 */
package com.jetbrains.toolbox.intellij.notification

import com.jetbrains.toolbox.InstallItem
import com.jetbrains.toolbox.LocalFeedItem

class IdeUpdateAvailableNotification(ideItem: LocalFeedItem, val update: InstallItem) : com.jetbrains.toolbox.intellij.notification.IdeNotification(ideItem) {
  /**
   * Two offers are equal only if both the installed item and the target remote item match; hashing
   * uses just the installed item.
   */
  override fun equals(other: Any?) =
    super.equals(other) &&
            (other as? IdeUpdateAvailableNotification)?.update?.remoteItem == update.remoteItem

  override fun hashCode() = super.hashCode()

  override fun toString(): String {
    return "IntelliJUpdateAvailableNotification${
      ideItem.let {
        "(${it.channelId} - ${it.feedItem.name} - ${it.feedItem.build} => ${it.feedItem.presentableFullNameAndVersionAndBuild}, ${update.remoteItem.build})"
      }
    }"
  }
}
