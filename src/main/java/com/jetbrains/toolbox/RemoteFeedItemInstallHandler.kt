/*
 * Contract for checking support for a feed item and then installing it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem

interface RemoteFeedItemInstallHandler {
    fun isSupportedFeedjetItem(item: RemoteFeedItem): Boolean
    suspend fun installFeedjetItem(item: RemoteFeedItem)
}
