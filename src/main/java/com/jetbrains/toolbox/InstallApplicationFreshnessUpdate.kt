/*
 * Marks the tool behind a remote application entry as installed, as a suspending action that
 * ignores the coroutine scope it receives.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry
import com.jetbrains.toolbox.datamodel.Freshness
import kotlinx.coroutines.CoroutineScope

internal class InstallApplicationFreshnessUpdate(private val remote: ApplicationManagerModelRemoteEntry, private val applicationManager: ApplicationManagerImpl) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val feedItem = remote.rootItem
        // The freshness record is keyed by application type and launch date, both read from the
        // entry's root item.
        applicationManager.storageManager.setToolFreshness(feedItem.applicationType, feedItem.launchDate, Freshness.Installed)
    }
}
