package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.i18n.trl
import java.io.File
import java.io.IOException
import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineScope
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl(
  private val coroutineScope: CoroutineScope,
  private val locals: LocalApplications,
  private val validator: LocalApplicationsValidator,
  private val remoteFeeds: RemoteFeedsManager,
  private val toolboxProtocolHandlerManagerImpl: ToolboxProtocolHandlerManagerImpl,
  private val applicationManagerFeedbackImpl: ApplicationManagerFeedbackImpl,
  private val modelHolder: ApplicationManagerModelHolderImpl,
  private val notifications: Notifications,
  private val externalLinksHandler: ExternalLinksHandler,
  internal val progressManager: ProgressManager,
  private val localToolRunStatusManagers: List<LocalToolRunStatusManager>,
  private val localToolSettingsManager: LocalToolSettingsManager,
  internal val pending: ApplicationPendingActions,
  private val localsCache: ToolsConfigHandler?,
  internal val settingsManager: SettingsManagerImpl,
  private val telemetryContextProvider: ApplicationManagerTelemetryContextProvider,
  private val networkingContextProvider: NetworkingContextProvider,
  private val selfUpdateExecutor: SelfUpdateExecutor,
  private val autoUpdateManager: AutoUpdateManager,
  private val activationHandlers: List<ApplicationHandler>,
  private val localApplicationsActiveHandler: LocalApplicationsActiveHandler,
  private val iconDownloadManager: IconDownloadManager,
  private val workspaceManager: WorkspaceManager,
  private val settings: SelfSettings,
  private val finalizationManager: FinalizationManager,
  private val spaceUrlRegister: SpaceUrlAction
) : ApplicationManager, ProtocolHandler, RemoteFeedItemInstallHandler {

  override suspend fun downgradeApplication(applicationType: String, channelId: String) {
    // The use block closes the progress on every return@use, including early exits before the
    // subscription exists.
    progressManager.createProgress(i18n.tr("Downgrading…"), ActionProgress.ProgressType.INDETERMINATE, true)
      .use {
        // The entry is looked up in the model snapshot taken here, and later steps use this
        // snapshot.
        val application = modelHolder.model.value.findLocalEntry(applicationType, channelId)
        if (application == null) {
          notifications.showErrorMessage(i18n.tr("Application not found"))
          return@use
        }

        // The log line says Update, but this is the downgrade path.
        Logger.info("Action: Update ${application.localItem}")
        val requestedToolFeedItem = application.downgradeItem
        if (requestedToolFeedItem == null) {
          notifications.showErrorMessage(i18n.tr("Requested application version not found"))
          return@use
        }

        val toolChannelStatus = application.channel
        val requestedToolName = requestedToolFeedItem.remoteItem.presentableFullNameAndVersion
        val currentToolName = application.rootItem.presentableFullNameAndVersion

        // The running check comes before subscribing and installing, so a running application
        // aborts the downgrade without touching any files. Its telemetry event is a single
        // "started" record with the "failed" outcome.
        try {
          ApplicationUninstallAction.checkRunningApplications(File(application.localItem.installDir), true)
        } catch (t: Throwable) {
          Logger.warn("Application ${application.localItem} ${t.message}. Downgrade cancelled.")
          notifications.showErrorMessage(i18n.tr("Failed to downgrade {{appName}}", "appName" to currentToolName))
          logDowngradeTool("started", it.id, application.applicationType, application.localItem.build, requestedToolFeedItem.remoteItem.build, "failed")
          return@use
        }

        // This returns null when another action already holds the same application and channel. In
        // that case the downgrade stops before any "started" event is logged, and there is no
        // subscription to close.
        val subscriptionLifetime = pending.subscribe(application.localItem, it)
        if (subscriptionLifetime == null) {
          Logger.error("Failed to downgrade from ${currentToolName} to $requestedToolName Another action is running for the same channel and application.")
          notifications.showErrorMessage(i18n.tr("Failed to downgrade {{appName}}", "appName" to currentToolName))
          return@use
        }

        Logger.debug("Installing $requestedToolFeedItem")
        logDowngradeTool("started", it.id, application.applicationType, application.localItem.build, requestedToolFeedItem.remoteItem.build)

        // The local feed is refreshed and the subscription released on every exit path.
        try {
          val localTool: LocalFeedItem
          try {
            val (local, _) = locals.install(
              requestedToolFeedItem,
              toolChannelStatus,
              subscriptionLifetime,
              activationHandlers
            )
            localTool = local
          } catch (t: Throwable) {
            // A failure after the user cancels the progress is reported as "cancelled", with no
            // error notification and no error log.
            if (subscriptionLifetime.state.value.isCanceled()) {
              logDowngradeTool(
                "finished",
                it.id,
                application.applicationType,
                application.localItem.build,
                requestedToolFeedItem.remoteItem.build,
                "cancelled"
              )
              return@use
            }

            Logger.error(t.message ?: "Unknown error")
            logDowngradeTool("finished", it.id, application.applicationType, application.localItem.build, requestedToolFeedItem.remoteItem.build, "failed")
            val errorMessage = when {
              // A proxy authentication failure maps to null, so the install error is logged and
              // reported to telemetry but no notification is shown.
              t.cause is IOException && t.cause?.message == "Failed to authenticate with proxy" -> null
              // A host that cannot be resolved is reported as a connection error from the
              // configured proxy settings rather than as an install failure.
              t.cause is UnknownHostException -> settingsManager.settings.value.proxy.getThisProxyConnectionError()
              else -> i18n.trl("Cannot install {{appName}}", "appName" to requestedToolFeedItem.remoteItem.presentableFullNameAndVersion)
            }
            if (errorMessage != null) {
              notifications.showErrorMessage(errorMessage.toLocalizedString())
            }
            return@use
          }

          Logger.debug("Application $requestedToolFeedItem installed")
          notifications.showInfoMessage(i18n.tr("{{toolName}} installed", "toolName" to requestedToolName))
          try {
            // The current build is removed only after the requested build is installed, so an
            // install failure leaves the existing build in place. A removal failure leaves both
            // builds on disk.
            removeBuild(application.localItem, subscriptionLifetime)
          } catch (t: Throwable) {
            Logger.warn("Application ${application.localItem} FAILED to be removed for downgrade: ${t.message}")
            notifications.showErrorMessage(
              i18n.tr("Cannot remove {{appName}}", "appName" to (application.localItem.feedItem.presentableFullNameAndVersion))
            )
            logDowngradeTool("finished", it.id, application.applicationType, application.localItem.build, requestedToolFeedItem.remoteItem.build, "failed")
            return@use
          }

          // The rollback handler runs only once the old build is removed, and it gets the new
          // local item in place of the old one.
          localApplicationsActiveHandler.onAppRollback(application.localItem, localTool, false)
          logDowngradeTool("finished", it.id, application.applicationType, application.localItem.build, requestedToolFeedItem.remoteItem.build, "succeeded")
          notifyApplication { applicationHandler -> applicationHandler.downgradeApplicationSucceeded(localTool, application.localItem, it) }
          // Keep the build that was just replaced from being offered as an update again.
          skipUpdate(application, application.localItem.feedItem)
        } finally {
          // The local feed is updated before the subscription is closed, so the model reflects the
          // install or removal before the channel is released.
          locals.updateLocalFeed()
          subscriptionLifetime.close()
        }
      }
  }
}
