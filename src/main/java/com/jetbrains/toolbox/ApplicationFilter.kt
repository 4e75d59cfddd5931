/*
 * Keeps the patch, remote feed and local items whose application type a subclass accepts. Each
 * filter method passes every item through a private overload that reads its applicationType and
 * calls the abstract string check, keeping input order.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem

/**
 * The internal constructor lets only code in this module subclass it.
 */
abstract class ApplicationFilter internal constructor() {
    abstract fun accept(applicationType: String): Boolean

    fun filterPatches(list: List<RemotePatchItem>): List<RemotePatchItem> {
        return list.filter { item: RemotePatchItem -> accept(item) }
    }

    fun filterFeeds(list: List<RemoteFeedItem>): List<RemoteFeedItem> {
        return list.filter { item: RemoteFeedItem -> accept(item) }
    }

    fun filterLocalItems(list: List<LocalFeedItem>): List<LocalFeedItem> {
        return list.filter { item: LocalFeedItem -> accept(item) }
    }

    private fun accept(item: LocalFeedItem): Boolean {
        return accept(item.applicationType)
    }

    private fun accept(item: RemotePatchItem): Boolean {
        return accept(item.applicationType)
    }

    private fun accept(item: RemoteFeedItem): Boolean {
        return accept(item.applicationType)
    }
}
