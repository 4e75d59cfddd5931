package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemotePatchItem

/**
 * An helper class to represent an update using patches.
 * The patches must be applied sequentially on top of the baseItem.
 */
data class InstallPatchSequence(val baseItem: LocalFeedItem, val patches: List<RemotePatchItem>) {
  /**
   * Sums patch sizes as Long, so two patches of 10 and 25 give 35; an empty list gives 0.
   */
  val downloadSize: Long get() = patches.fold(0L) { acc, it -> acc + it.size }
}
