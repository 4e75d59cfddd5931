/*
 * Keeps shell launcher scripts in step with local applications. The init block starts three
 * coroutines. They react to channel setting changes, to a changed scripts location, and to each
 * new local item list. Every path reduces items to one active item per channel through the history
 * holder. It then writes scripts on the IO dispatcher. previousLatestItems is read and written
 * only by the item-list path.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalApplicationsHistoryHolder
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.SettingsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.flow.collectLatest
import org.tinylog.kotlin.Logger

class OSShellLaunchersEvents(
    private val links: OSShellLaunchers,
    channelSettings: ChannelSettingsManager,
    selfSettings: SettingsManager,
    private val localApplications: LocalApplications,
    private val history: LocalApplicationsHistoryHolder,
) {
    /**
     * The active items of the last local items list, so only items that became active get a new
     * script.
     */
    private var previousLatestItems: List<LocalFeedItem> = emptyList()

    init {
        selfSettings.launch {
            channelSettings.channelSettingsChanged(this@OSShellLaunchersEvents)
        }
        selfSettings.launch {
            selfSettings.onSettingsChanged { old, settings ->
                // a new scripts location requires regenerating every launcher
                if (old.shellScripts.location != settings.shellScripts.location) {
                    val list = latest(localApplications.localItems.value)
                    fullUpdateLinks(list)
                }
            }
        }
        localApplications.launch {
            // collectLatest cancels handling of an older list when a newer one arrives;
            // previousLatestItems is then not updated, so the next comparison uses the older
            // baseline.
            localApplications.localItems.collectLatest { map ->
                localItemsChanged(map, this@OSShellLaunchersEvents)
            }
        }
    }

    /**
     * A channel's script name may have changed, so every active item's script is written again.
     */
    private suspend fun ChannelSettingsManager.channelSettingsChanged(events: OSShellLaunchersEvents) {
        channelSettingsUpdated.collect {
            events.fullUpdateLinks(events.latest(localApplications.localItems.value))
        }
    }

    private suspend fun localItemsChanged(items: List<LocalFeedItem>, events: OSShellLaunchersEvents) {
        val latestItems = events.latest(items)
        // Uses LocalFeedItem equality: previous [A1, B1] and new [A2, B1] give only [A2]; items
        // that stopped being active are not handled here.
        val changed = latestItems.filterNot { it in previousLatestItems }
        events.fullUpdateLinks(changed)
        previousLatestItems = latestItems
    }

    private suspend fun fullUpdateLinks(latestItems: List<LocalFeedItem>) {
        // Waits for the IO job, so the caller resumes after all writes; a failure stops the
        // remaining items without cancelling the collector.
        supervisorScope {
            launch(Dispatchers.IO) {
                Logger.info("Updating ALL shell links to reflect recent change")
                latestItems.forEach { callLinkUpdate(it) }
            }
        }
    }

    /**
     * Yields one item per distinct channel: A1, A2, B1 group into A and B, giving two active
     * items.
     */
    private fun latest(feedItems: List<LocalFeedItem>) = feedItems
        .groupBy { it.channel }
        .map { (channel, items) -> history.getHistory(channel).getActiveItem(items) }

    private suspend fun callLinkUpdate(item: LocalFeedItem) {
        // Skipped items get no script until a later event includes them again.
        if (item.isDetected) return
        if (item.channel.isInstalling) return
        links.createShellScript(item)
    }
}
