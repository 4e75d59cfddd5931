package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.i18n
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl(
    private val locals: LocalApplications,
    private val modelHolder: ApplicationManagerModelHolderImpl,
    private val notifications: Notifications,
    private val progressManager: ProgressManager,
    private val pending: ApplicationPendingActions
) : ApplicationManager, ProtocolHandler, RemoteFeedItemInstallHandler {

    override suspend fun updateApplication(applicationType: String, channelId: String) {
        // The progress is closed by use on every exit, including the early returns below.
        progressManager.createProgress(i18n.tr("Updating…"),
            ActionProgress.ProgressType.INDETERMINATE, true).use { progress ->
            val local = modelHolder.model.value.findLocalEntry(applicationType, channelId)
            // An unknown application type or channel ends with a user-visible error and nothing is
            // changed.
            if (local == null) {
                notifications.showErrorMessage(i18n.tr("Application not found")); return
            }
            Logger.info("Action: Update ${local.localItem}")
            // Passing true differs from the reinstall path, which calls getDefaultUpdateItem with
            // no argument.
            val update = local.getDefaultUpdateItem(true)
            if (update == null) {
                notifications.showErrorMessage(i18n.tr("Requested application version not found")); return
            }

            // A null result means another action already holds this application and channel; the
            // update is refused instead of running alongside it.
            val actionProgress = pending.subscribe(local.localItem, progress)
            if (actionProgress == null) {
                Logger.error(
                    "Failed to update ${update.remoteItem.getPresentableFullNameAndVersion()}. " +
                        "Another action is running for the same channel and application."
                )
                notifications.showErrorMessage(i18n.tr("Failed to update {{appName}}",
                    "appName" to update.remoteItem.getPresentableFullNameAndVersion()))
                return
            }
            // Here the callee is responsible for closing actionProgress; this method does not
            // close it itself.
            updateApplication(local, update, actionProgress, false)
        }
    }

    override suspend fun updateLocalApplication(applicationType: String, channelId: String) {
        progressManager.createProgress(i18n.tr("Updating…"),
            ActionProgress.ProgressType.INDETERMINATE, true).use { progress ->
            val local = modelHolder.model.value.findLocalEntry(applicationType, channelId)
            if (local == null) {
                notifications.showErrorMessage(i18n.tr("Application not found")); return
            }
            Logger.info("Action: Re-install ${local.localItem}")
            val reinstallItem = local.getDefaultUpdateItem()
            if (reinstallItem == null) {
                notifications.showErrorMessage(i18n.tr("Requested application version not found")); return
            }
            // Same guard as in updateApplication: only one pending action per channel and
            // application at a time.
            val actionProgress = pending.subscribe(local.localItem, progress)
            if (actionProgress == null) {
                Logger.error(
                    "Failed to re-install ${reinstallItem.remoteItem.getPresentableFullNameAndVersion()}. " +
                        "Another action is running for the same channel and application."
                )
                notifications.showErrorMessage(i18n.tr("Failed to update {{appName}}",
                    "appName" to reinstallItem.remoteItem.getPresentableFullNameAndVersion()))
                return
            }
            Logger.debug("Reinstalling $reinstallItem")
            // The finally block refreshes the local feed and closes the subscription even when the
            // reinstall throws, so the pending slot for this channel is released.
            try {
                val context = local.rootItem.build
                doUpdateLocalApplication(reinstallItem, actionProgress, context)
            } finally {
                locals.updateLocalFeed()
                actionProgress.close()
            }
        }
    }

}
