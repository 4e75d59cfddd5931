package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationMajorVersion
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.manager.SnackbarManager
import java.io.File
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl(
    private val locals: LocalApplications,
    private val remotes: RemoteApplicationsAccess,
    private val historyHolder: LocalApplicationsHistoryHolder,
    private val modelHolder: ApplicationManagerModelHolderImpl,
    private val progressManager: ProgressManager,
    private val pending: ApplicationPendingActions,
    private val settingsManager: SettingsManagerImpl,
    private val osLinks: OSLinks,
    private val snackbarManager: SnackbarManager,
) : ApplicationManager, ProtocolHandler, RemoteFeedItemInstallHandler {


    /**
     * On any failure the user is offered a retry, and each accepted retry recurses with the same
     * location until the check passes or the snackbar is dismissed.
     */
    override suspend fun updateToolsInstallLocation(newInstallLocation: String) {
        var toolsDir = File(getApplicationInstallDirectory(settingsManager.settings.value)).div("apps")

        try {
            // Runs before the setting changes so the install directory never moves while a tool
            // under the old apps directory is still running.
            ApplicationUninstallAction.checkRunningApplications(toolsDir, true)

            settingsManager.settings.update { it.setApplicationInstallDirectory(newInstallLocation) }
        } catch (t: Throwable) {
            val result = snackbarManager.showSnackbar(SnackbarInfo.closeIDEs())
            // The primary action retries the change after the user closed the running tools
            if (result == SnackbarResult.PrimaryAction) {
                updateToolsInstallLocation(newInstallLocation)
            }
        }

    }

    override suspend fun startApplication(applicationType: String, channelId: String, arguments: List<String>) {
        // Returns silently when the type and channel pair has no local entry in the current model.
        val localEntry = modelHolder.model.value.findLocalEntry(applicationType, channelId) ?: return
        val installedItem = localEntry.localItem
        val application = locals.run(installedItem)
        application.start(arguments)
    }

    // Recreates the OS links of the active local applications
    suspend fun bulkUpdateOSLinks() {
        // Existing links are removed first, so an empty local list leaves no links behind.
        osLinks.cleanupOsLinks()

        val localItems = locals.getLocalItems().value
        if (localItems.isEmpty()) {
            return
        }

        // Keeps only the item each channel's history reports as active, so older installs on the
        // same channel get no links.
        val latestLocalItems =
            localItems.mapNotNull { item -> if (item == historyHolder.getHistory(item.getChannel()).getActiveItem(localItems)) item else null }

        Logger.info("Updating local application links:")
        for (localItem in latestLocalItems) {
            // Detected applications and the toolbox itself are skipped and never locked.
            if (localItem.isDetected || UpdateManagerImpl.isSelf(localItem.applicationType)) continue

            // A null lock means the item could not be locked, so its links are left untouched
            // instead of racing another pending action.
            val itemLock = pending.subscribe(
                localItem,
                "Refreshing\u2026",
                ActionProgress.ProgressType.HIDDEN
            ) ?: run {
                Logger.error("Failed to lock $localItem to update application links")
                continue
            }
            Logger.debug("Activating ${localItem.applicationDir}")

            try {
                notifyApplication { updateOSLinks(localItem, itemLock) }
                Logger.debug("Creating link for actual application $localItem")
            } catch (t: Throwable) {
                Logger.error(t, "Update OS links failed for $localItem")
            } finally
            {
                Logger.debug("PendingActions finish OS Links")
                // Closing in finally releases the lock even when updating the links throws.
                itemLock.close()
            }
        }
        Logger.info("All links were updated")
    }

    override fun isSupportedFeedjetItem(feedItem: RemoteFeedItem): Boolean {
        return !UpdateManagerImpl.isSelf(feedItem.applicationType)
    }

    override suspend fun installFeedjetItem(feedItem: RemoteFeedItem) {
        val installItem = InstallItem(null, feedItem, null)
        val progress = progressManager.createProgress(i18n.tr("Installing\u2026"), ActionProgress.ProgressType.INDETERMINATE)
        logInstallTool(
            "started",
            progress.id,
            installItem.remoteItem.applicationType,
            installItem.remoteItem.build,
            true
        )
        try {
            val installedItem = doInstallItem(installItem, progress)

            // An item found in the remote feed pins its own major version; otherwise the channel
            // is set to MAX.
            val stableVersion =
                if ((remotes.getRemoteFeed().value).items.contains(feedItem)) feedItem.majorVersion else
                    ApplicationMajorVersion.MAX
            initChannelSettings(installedItem, stableVersion, false)
            logInstallTool(
                "finished",
                progress.id,
                installItem.remoteItem.applicationType,
                installItem.remoteItem.build,
                true,
                "succeeded"
            )

            // The notification runs in a separate coroutine and does not hold up the install.
            launch {
                notifyApplication { feedItemInstalled(feedItem) }
            }
        } catch (t: Throwable) {
            Logger.error("Failed to install ${installItem.remoteItem.presentableFullNameAndVersion}: ${t.message}")
            // A canceled progress is logged as "cancelled" rather than "failed", though both
            // arrive as exceptions.
            if (progress.state.value.isCanceled)
                logInstallTool(
                    "finished",
                    progress.id,
                    installItem.remoteItem.applicationType,
                    installItem.remoteItem.build,
                    true,
                    "cancelled"
                )
            else
                logInstallTool(
                    "finished",
                    progress.id,
                    installItem.remoteItem.applicationType,
                    installItem.remoteItem.build,
                    true,
                    "failed"
                )
        } finally {
            // The local feed is refreshed and the progress closed on success, failure and
            // cancellation alike.
            locals.updateLocalFeed()
            progress.close()
        }
    }
}
