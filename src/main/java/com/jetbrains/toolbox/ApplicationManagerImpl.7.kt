package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.getI18n
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl : ApplicationManager,
    ProtocolHandler,
    RemoteFeedItemInstallHandler {

    private lateinit var modelHolder: ApplicationManagerModelHolderImpl

    private lateinit var settingsManager: SettingsManagerImpl
    private lateinit var historyHolder: LocalApplicationsHistoryHolder
    private lateinit var pending: ApplicationPendingActions

    private lateinit var notifications: Notifications
    private lateinit var locals: LocalApplications
    private lateinit var progressManager: ProgressManager

    override suspend fun updateAllInstalledApplications() {
        Logger.info("Action: Update All")
        val progress = progressManager.createProgress(
            getI18n().tr("Updating all…"),
            ActionProgress.ProgressType.INDETERMINATE,
            true
        )

        progress.use {
            progress.hide()
            // A null lifetime means another update-all already holds the slot, so this run reports
            // an error and stops without touching any item.
            val lifetime = pending.subscribeUpdateAll(progress)

            if (lifetime == null) {
                Logger.error("Another update-all is running")
                notifications.showErrorMessage(getI18n().tr("Update all action is running"))
                return@use
            }

            val entries = modelHolder.model.value.localEntries
            for (local in entries) {
                // Cancelling the update-all stops new items from being started; items already
                // launched keep running under their own lifetimes.
                if (lifetime.state.value.isCanceled) {
                    break
                }
                val update = local.getDefaultUpdateItem() ?: continue
                val subLifetime = pending.subscribe(
                    local.localItem,
                    getI18n().tr("Updating…"),
                    ActionProgress.ProgressType.INDETERMINATE
                )
                // An item with another pending action is skipped rather than queued, so it is not
                // updated in this run.
                if (subLifetime == null) {
                    Logger.info("Update all: skip ${local.localItem} another action is pending")
                    continue
                }
                // Each item gets a watcher tying its sub-lifetime to the overall update-all
                // lifetime, launched separately from the update itself.
                launch {
                    observeUpdateAllLifetime(lifetime, subLifetime)
                }
                launch {
                    runUpdateAllItem(local, update, subLifetime)
                }
            }
        }
    }

    override suspend fun purgeOldVersions(scheduled: Boolean) {
        Logger.info("Action: purge old versions")

        val progress = progressManager.createProgress(
            getI18n().tr("Removing the older versions…"),
            if (scheduled) ActionProgress.ProgressType.HIDDEN else ActionProgress.ProgressType.INFERIOR
        )

        try {
            val groups = locals.localItems.value.groupBy { it.channel }
            groups@ for ((channel, installedItems) in groups) {
                if (channel.isDetected()) continue@groups
                // Scheduled runs keep the configured channel history; a manual purge keeps only
                // one build per channel.
                val itemsToKeep = if (scheduled) settingsManager.settings.value.channelHistory else 1
                // Channels already at or under the keep count have nothing to remove.
                if (installedItems.size <= itemsToKeep) continue@groups

                val history = historyHolder.getHistory(channel)
                val currentBuild = history.getActiveItem(installedItems)
                val dirsToKeep = mutableListOf(currentBuild.installDir)
                // The instant-rollback build is kept only when exactly two builds are retained.
                if (itemsToKeep == 2) {
                    history.getInstantRollbackItem(installedItems)?.let { dirsToKeep.add(it.installDir) }
                }

                val subLifetime = pending.subscribe(
                    currentBuild,
                    getI18n().tr("Removing the older versions…"),
                    if (scheduled) ActionProgress.ProgressType.HIDDEN else ActionProgress.ProgressType.INFERIOR
                )
                if (subLifetime == null) {
                    Logger.info("Purge old versions: skip $currentBuild another action is pending")
                    continue@groups
                }
                launch {
                    observePurgeLifetime(progress, subLifetime)
                }
                // A failure in one channel is logged and the loop moves on; the local feed is
                // refreshed and the sub-lifetime closed either way.
                try {
                    runCleanUpAction(installedItems, dirsToKeep, subLifetime)
                } catch (e: Throwable) {
                    Logger.error(e)
                } finally {
                    locals.updateLocalFeed()
                    subLifetime.close()
                }
            }

        } finally {
            // Runs even if grouping or a channel throws, so the feed and progress never stay stale
            // or open.
            locals.updateLocalFeed()
            progress.close()
        }
    }

}
