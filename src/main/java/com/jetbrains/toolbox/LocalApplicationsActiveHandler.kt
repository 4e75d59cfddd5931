package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.HistoryAction
import org.tinylog.kotlin.Logger

/**
 * Records in the channel history which build became active, so the active and the rollback
 * builds can be told apart later.
 */
class LocalApplicationsActiveHandler(
    private val appSettings: ChannelSettingsManager,
    private val historyHolder: LocalApplicationsHistoryHolder,
) {
    /**
     * Each call appends one entry to the history of the item's channel only.
     */
    fun onAppInstalled(item: LocalFeedItem) {
        historyHolder.getHistory(item.channel).addHistoryEntry(item, HistoryAction.Install)
    }

    fun onAppUpdate(item: LocalFeedItem) {
        historyHolder.getHistory(item.channel).addHistoryEntry(item, HistoryAction.Update)
    }

    /**
     * [item] replaced [previous]: a rollback to a kept build, or else a downgrade to an older one.
     */
    fun onAppRollback(previous: LocalFeedItem, item: LocalFeedItem, isRollback: Boolean = true) {
        Logger.info("${if (isRollback) "Rollback" else "Downgrade"} from $previous to $item")
        // isRollback chooses the action. It is Rollback by default and Downgrade when false.
        historyHolder.getHistory(item.channel).addHistoryEntry(item, if (isRollback) HistoryAction.Rollback else HistoryAction.Downgrade)
    }

    /** The channel was uninstalled with its directory, so its history goes too. */
    fun onAppRemoved(item: LocalFeedItem) {
        historyHolder.deleteEntry(item.channel)
    }
}
