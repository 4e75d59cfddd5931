/*
 * An ApplicationHistory with no stored state: it records nothing, offers no rollback, and treats
 * the first item from disk as active.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.HistoryAction
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import java.time.Instant

/**
 * Placeholder history for the detected IDE.
 */
object DetectedApplicationHistory : ApplicationHistory {
  override fun addHistoryEntry(item: LocalFeedItem, action: HistoryAction, timestamp: Instant) {
  }

  override fun getInstantRollbackItem(feedItemsFromDisk: List<LocalFeedItem>): LocalFeedItem? {
    return null
  }

  override fun getRollbackItem(): RemoteFeedItem? {
    return null
  }

  override fun getActiveItem(feedItemsFromDisk: List<LocalFeedItem>): LocalFeedItem {
    // first() throws NoSuchElementException on an empty list.
    return feedItemsFromDisk.first()
  }
}
