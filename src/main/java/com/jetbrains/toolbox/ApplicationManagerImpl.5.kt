package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.i18n
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl(
    internal val settingsManager: SettingsManagerImpl
) : ApplicationManager, ProtocolHandler, RemoteFeedItemInstallHandler {

    private val scope: CoroutineScope = CoroutineScope(SupervisorJob())
    internal val pending = ApplicationPendingActions()

    internal val locals = LocalApplications(onChange = { local ->
        if (settingsManager.settings.value.enablePreReleaseWarning && local.isPrerelease) {
            preReleaseAdded(local)
        }
    }, onInitComplete = {
    })
    private val localApplicationsActiveHandler = LocalApplicationsActiveHandler(locals, scope)

    private val modelHolder = ApplicationManagerModelHolderImpl()
    private val notifications = Notifications(modelHolder)

    override suspend fun rollbackApplication(applicationType: String, channelId: String) {
        val local = modelHolder.model.value.findLocalEntry(applicationType, channelId)
        if (local == null) {
            notifications.showErrorMessage(i18n.tr("Application not found"))
            return
        }
        val item = local.localItem
        val allItems = local.installedItems
        Logger.info("Action: Rollback ${local.localItem}")

        val actualItem = local.localItem
        val prevActual = local.instantRollbackItem

        if (allItems.size >= settingsManager.settings.value.channelHistory && prevActual != null) {
            try {
                ApplicationUninstallAction.checkRunningApplications(File(actualItem.installDir), true)
            } catch (t: Throwable) {
                Logger.warn("Application $actualItem ${t.message}. Downgrade cancelled.")
                notifications.showErrorMessage(i18n.tr("Failed to rollback {{appName}}", "appName" to item.feedItem.presentableFullNameAndVersion))
                logRollbackTool(
                    local.applicationType,
                    actualItem.build,
                    prevActual.build,
                    result = "failed"
                )

                return
            }
        } else {
            Logger.error("Too few installed items to rollback")
            notifications.showErrorMessage(i18n.tr("Requested application version not found"))
            return
        }

        val lifetime = pending.subscribe(item, i18n.tr("Rollback…"), ActionProgress.ProgressType.INDETERMINATE)
        if (lifetime == null) {
            Logger.error("Failed to rollback ${item.feedItem.presentableFullNameAndVersion}. Another action is running for the same channel and application." + allItems.first())
            notifications.showErrorMessage(i18n.tr("Failed to rollback {{appName}}", "appName" to item.feedItem.presentableFullNameAndVersion))
            logRollbackTool(
                local.applicationType,
                actualItem.build,
                prevActual!!.build,
                result = "failed"
            )
            return
        }

        try {
            try {
                removeBuild(actualItem, lifetime)
                Logger.debug("Application $actualItem SUCCEEDED to be removed for rollback")
                localApplicationsActiveHandler.onAppRollback(actualItem, prevActual!!)
            } catch (t: Throwable) {
                Logger.warn("Application $actualItem FAILED to be removed for rollback" + t.message)
                notifications.showErrorMessage(i18n.tr("Cannot remove {{appName}}", "appName" to actualItem.feedItem.presentableFullNameAndVersion))
                logRollbackTool(
                    local.applicationType,
                    actualItem.build,
                    prevActual!!.build,
                    result = "failed"
                )
                return
            }
            localApplicationsActiveHandler.onAppRollback(actualItem, prevActual)
            notifyApplication({ it.rollbackApplication(prevActual, actualItem, lifetime) })
            skipUpdate(local, actualItem.feedItem)
            logRollbackTool(
                local.applicationType,
                actualItem.build,
                prevActual.build,
                result = "succeeded"
            )
        } finally {
            locals.updateLocalFeed()
            lifetime.close()
        }
    }

    override suspend fun skipDefaultUpdateItem(applicationType: String, channelId: String) {
        val local = modelHolder.model.value.findLocalEntry(applicationType, channelId)
        if (local == null) {
            notifications.showErrorMessage(i18n.tr("Application not found"))
            return
        }
        val remoteItem = local.getDefaultUpdateItem()?.remoteItem ?: return
        skipUpdate(local, remoteItem)
    }
}
