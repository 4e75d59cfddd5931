package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import kotlinx.coroutines.flow.StateFlow

/**
 * The builds installed by the app and the installs in progress, by channel.
 */
interface LocalFeedItemsProvider {
    val localItems: StateFlow<List<LocalFeedItem>>

    /**
     * The map key allows at most one install in progress per channel.
     */
    val installingItems: StateFlow<Map<LocalChannel, RemoteFeedItem>>
}
