package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem

/**
 * An helper class to encapsulate information about an item to install.
 * It can be a new item to download and install locally,
 * it can be an update to a local item, that can be downloaded using patches
 */
data class InstallItem(val channel: LocalChannel?, val remoteItem: RemoteFeedItem, val patches: InstallPatchSequence?) {
  /**
   * Shows only the channel id and the remote item, with "null" when there is no local channel.
   */
  fun toDebugString(): String = "InstallItem {ch:${channel?.channelId}, ${remoteItem}}"
}
