/*
 * Contract, scoped to a coroutine, for installing a remote feed item and cancelling the manager.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem

import kotlinx.coroutines.CoroutineScope

interface FeedjetManager : CoroutineScope {
  suspend fun installFeedjet(remoteFeedItem: RemoteFeedItem)

  fun cancel()
}
