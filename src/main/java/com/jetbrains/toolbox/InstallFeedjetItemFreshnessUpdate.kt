/*
 * Marks the tool of a single remote feed item as installed, as a suspending action that ignores
 * the coroutine scope it receives.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Freshness
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import kotlinx.coroutines.CoroutineScope

internal class InstallFeedjetItemFreshnessUpdate(private val applicationManager: ApplicationManagerImpl, private val feedItem: RemoteFeedItem) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Stores Installed freshness under the item's application type and launch date.
        applicationManager.storageManager.setToolFreshness(
            feedItem.applicationType,
            feedItem.launchDate,
            Freshness.Installed,
        )
    }
}
