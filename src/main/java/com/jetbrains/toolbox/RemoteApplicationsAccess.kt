package com.jetbrains.toolbox

import kotlinx.coroutines.flow.StateFlow

/**
 * The tools the feeds offer.
 */
interface RemoteApplicationsAccess {
    /**
     * Holds the latest feed; as a StateFlow it always has a current value for new readers.
     */
    val remoteFeed: StateFlow<RemoteFeed>
    suspend fun updateRemoteFeed()
}
