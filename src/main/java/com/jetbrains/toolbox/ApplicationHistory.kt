/*
 * Declares history operations: recording an action on a local item at a given moment (now by
 * default), and choosing the active and rollback items.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.HistoryAction
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import java.time.Instant

interface ApplicationHistory {
    fun addHistoryEntry(item: LocalFeedItem, action: HistoryAction, instant: Instant = Instant.now())
    fun getRollbackItem(): RemoteFeedItem?

    fun getActiveItem(items: List<LocalFeedItem>): LocalFeedItem
    fun getInstantRollbackItem(items: List<LocalFeedItem>): LocalFeedItem?
}
