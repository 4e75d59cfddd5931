/*
 * Uninstalls every locally installed self-type feed item under one visible progress that advances
 * one step per item, while each removal reports to its own hidden progress.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.UpdateManagerImpl.Companion.isSelf
import com.jetbrains.toolbox.i18n.i18n
import org.tinylog.kotlin.Logger

suspend fun removeSelfFeedItems(updateManager: UpdateManagerImpl, localFeedItems: List<LocalFeedItem>) {
    val selfFeedItems = localFeedItems.filter { item -> isSelf(item.feedItem.applicationType) }

    Logger.info("Removing installed self-feed items: ${selfFeedItems.size}")
    if (selfFeedItems.isNotEmpty()) {
        val progress = updateManager.progressManager.createProgress(i18n.tr("Removing…"), ActionProgress.ProgressType.NORMAL)
        progress.totalSteps(selfFeedItems.size)
        selfFeedItems.forEach { selfItem ->
            val self = updateManager.progressManager.createProgress(selfItem.feedItem.build, ActionProgress.ProgressType.HIDDEN)
            // A failed removal is only logged, so the remaining items are still removed and the
            // outer progress still reaches its total.
            try {
                updateManager.locals.removeBuild(selfItem, self)
            } catch (e: Throwable) {
                Logger.info(e, "Failed to remove self item: $selfItem")
            }
            self.close()
            progress.advance(1)
        }
        progress.close()
    }
}
