/*
 * Decides whether a newer self build should be installed and builds the UpdateInfo shown for it.
 * compute reads the current feed and settings once and picks the next update with
 * selectNextUpdate. It then checks that build for compatibility issues and lists the offered
 * quality channels through filterOptionsJSON. The decision also carries the auto-install flag and
 * the feed item matching the running version, if any.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.UpdateManagerImpl.Companion.isSelf
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.UpdateSettings
import com.jetbrains.toolbox.datamodel.Version
import org.tinylog.kotlin.Logger

class UpdateManagerLocalApplicationsFilter(
    private val remotes: RemoteApplicationsAccess,
    private val settings: SettingsManager,
    private val capabilities: Capabilities,
    private val currentVersion: String
) {

    fun compute(): UpdateManagerDecision {
        val feed = remotes.remoteFeed.value.items
        val update = settings.settings.value.update
        val best = selectNextUpdate(currentVersion, feed, update)

        val currentBuild = feed.firstOrNull { item -> isSelf(item.applicationType) && item.build == currentVersion }
        val info = UpdateInfo(
            updateAvailable = best != null,
            latestVersion = best?.version,
            whats_new = best?.whatsNew,
            updateRunning = false,
            compatibilityIssues = best?.let { capabilities.checkCompatibilityIssues(it) } ?: emptyList(),
            filter = filterOptionsJSON(settings.settings.value, feed),
            currentFeedItem = currentBuild
        )
        return UpdateManagerDecision(
            isAutoUpdateEnabled = update.installAutomatically,
            nextUpdate = best,
            model = info
        )
    }

    private fun selectNextUpdate(
        currentVersion: String,
        feed: List<RemoteFeedItem>,
        update: UpdateSettings
    ): RemoteFeedItem? {

        // Keeps self items whose quality order does not exceed the filter's: with filter order 2,
        // orders 0 to 2 pass and order 3 is dropped.
        val list = feed
            .filter { item -> isSelf(item.applicationType) }
            .filter { item -> item.quality.order <= update.filter.quality.order }
            .toMutableList()

        if (list.isEmpty()) {
            Logger.info("Selected Toolbox update: <NONE>")
            return null
        }

        list.sortWith(RemoteFeedItem.compareByVersion)

        val first = list.first()
        // Whichever build the comparator sorts first is offered only if it is strictly newer than
        // the running version; an equal or lower version yields no update.
        if (Version(first.build) <= Version(currentVersion)) {
            Logger.info("Selected Toolbox update is older than current: ${first.build} => NO UPDATE")
            return null
        }

        Logger.info("Selected Toolbox update: ${first.build}")
        return first

    }

    private fun filterOptionsJSON(settings: SelfSettings, feed: List<RemoteFeedItem>): SelfUpdateFilter {
        val currentQuality = settings.update.filter.quality
        val remote = feed
            .filter { item -> isSelf(item.applicationType) }
            .associate { item -> item.qualityOrder() to item.quality }
            .toMutableMap()

        // Keeps the user's current quality in the list even when the feed no longer offers it,
        // unless its order is 0 or its name is empty; when several feed items share an order,
        // associate keeps the last one's quality.
        if (currentQuality.order != 0 && currentQuality.name.isNotEmpty() && !remote.containsKey(currentQuality.order)) {
            remote[currentQuality.order] = currentQuality
        }

        // Sorting by order key gives the channels in ascending quality order.
        return SelfUpdateFilter(remote.toSortedMap().values.toList())
    }
}
