/*
 * Coordinates the whole life of locally installed tools: installing, updating, re-installing,
 * downgrading, rolling back, uninstalling and purging old builds, and starting tools for a project
 * or a protocol URL. Most mutating actions first reserve the tool's channel through
 * pending.subscribe, which returns null while another action holds it. They then run the operation
 * through locals, tell every activation handler, record a statistics event and call
 * locals.updateLocalFeed in a finally block. The public state flow is a JSON view that is rebuilt
 * whenever the model holder or the pending progress emits. The ordering lists in the settings are
 * kept in step with installs and removals, so a channel appears in them only while it exists.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.datamodel.AdditionalInstallStep
import com.jetbrains.toolbox.datamodel.AdditionalStepSettings
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationMajorVersion
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.LicenseAgreement
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.ToolOpenItem
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.datamodel.VcsInfo
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.interop.logsDirectory
import com.jetbrains.toolbox.manager.DownloadManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.projects.ProjectManagerImpl
import com.jetbrains.toolbox.util.onChange
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.UnknownHostException
import java.nio.file.Files
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField
import java.util.Random
import kotlin.coroutines.CoroutineContext
import kotlin.io.use
import kotlin.math.min
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

/**
 * The default coroutine context pairs a SupervisorJob with Dispatchers.IO, so one failing
 * coroutine launched from this class does not cancel the others, and blocking file and process
 * work does not hold up the caller's thread.
 */
public class ApplicationManagerImpl(
    internal val locals: LocalApplications,
    private val remotes: RemoteApplicationsAccess,
    private val projectManager: ProjectManagerImpl,
    internal val historyHolder: LocalApplicationsHistoryHolder,
    private val modelHolder: ApplicationManagerModelHolderImpl,
    private val notifications: Notifications,
    internal val progressManager: ProgressManager,
    internal val pending: ApplicationPendingActions,
    private val settings: ChannelSettingsManager,
    internal val settingsManager: SettingsManagerImpl,
    internal val storageManager: StorageManagerImpl,
    private val downloadManager: DownloadManager,
    private val osLinks: OSLinks,
    private val activationHandlers: List<ApplicationHandler>,
    private val localApplicationsActiveHandler: LocalApplicationsActiveHandler,
    private val settingsModelSectionProviders: List<SettingsModelSectionProvider>,
    internal val statisticsManager: StatisticsManagerImpl,
    private val snackbarManager: SnackbarManager,
    backgroundTaskScheduler: BackgroundTaskScheduler,
    private val accountManager: AccountManager,
    private val applicationRefresher: ApplicationsRefresher,
    private val uiGlobalState: UIGlobalState,
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO + LoggingCoroutineExceptionHandler,
) : ApplicationManager, ProtocolHandler, RemoteFeedItemInstallHandler {

    /**
     * Passed straight through from the refresher, so the manager and the refresher report one
     * shared update-check status.
     */
    override val checkingForUpdates: StateFlow<CheckingForUpdatesStatus> = applicationRefresher.checkingForUpdates

    /**
     * Starts as an empty ModelJson and is replaced on the first emission of the model holder. Only
     * the collectors in init and reorderTools write it.
     */
    private val _state = MutableStateFlow(ModelJson())

    override val state: StateFlow<ModelJson> = _state.asStateFlow()

    /**
     * The collectors are launched in this class's own scope, so they live until its SupervisorJob
     * is cancelled.
     */
    init {
        launch {
            // collectLatest cancels the block still running for an older model as soon as a newer
            // model arrives, so a slow status rebuild never publishes stale data over a newer one.
            modelHolder.model.collectLatest {
                coroutineScope {
                    // The supervisorScope keeps the two children apart: if FleetAvailabilityLogger
                    // throws, the state rebuild beside it still completes.
                    supervisorScope {
                        launch {
                            // Reads modelHolder.model.value again instead of the emitted value, so
                            // the most recent model is used even if it changed while this child
                            // was starting.
                            _state.value = getApplicationStatuses()
                        }

                        launch {
                            FleetAvailabilityLogger(this@ApplicationManagerImpl)(it)
                        }
                    }
                }
            }
        }

        // A second collector rebuilds the state when pending progress changes as well, because the
        // JSON includes the progress of running actions, which the model alone does not carry.
        launch {
            merge(
                modelHolder.model,
                pending.pendingProgress
            ).collectLatest {
                coroutineScope {
                    supervisorScope {
                        launch {
                            _state.value = getApplicationStatuses()
                        }
                    }
                }
            }
        }

        // The scheduled task refreshes the feeds only on an unrestricted connection, but it always
        // purges old versions and cleans the download directory, since neither needs the network.
        backgroundTaskScheduler.schedule {
            Logger.info("Feeds refresh called from Timer")

            if (Win32Integration.isUnrestrictedConnection()) {
                scheduleApplicationsListRefresh(ModelUpdateReason.SCHEDULED_UPDATE)
            } else {
                Logger.info("The connection is not unrestricted, skipping feed refresh")
            }
            // Passing true keeps channelHistory builds per channel and runs with a hidden
            // progress, so the user sees no progress entry for it.
            purgeOldVersions(true)
            downloadManager.cleanupDownloadDirectory(false)
        }

        launch(SupervisorJob() + Dispatchers.IO) {
            // debounce(1000) lets an auth event through only after one second with no newer event.
            // For example, a login at 0 ms and a refresh at 400 ms lead to only the refresh being
            // handled, at about 1400 ms.
            accountManager.authEvent.debounce(1000L).collectLatest { value ->
                coroutineScope {
                    try {
                        LoginLogoutRefresher(this@ApplicationManagerImpl)(value)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        Logger.error(e, "Handling auth event \"$value\" failed")
                    }
                }
            }
        }

        launch {
            // LoginStateChangeHandler is invoked through onChange whenever the settings flow emits
            // a changed value.
            settingsManager.settings.onChange(LoginStateChangeHandler(this@ApplicationManagerImpl))
        }
    }

    /**
     * The minimum gap between two protocol activations. A call inside this gap, plus up to 99 ms
     * of random jitter, is always rejected by isDDoSAttack.
     */
    private val criticalGapMs = 1000L
    /**
     * Counts calls that arrived inside the adaptive window. It is reset only after a quiet period
     * five times that window.
     */
    private var suspiciousCalls = 0
    /**
     * Starts at the epoch, so the first protocol call can never fall inside any window.
     */
    private var lastActivatedAt: Instant = Instant.EPOCH
    /**
     * The adaptive window used by isDDoSAttack. It is doubled after each rejected call and is
     * reset to a random 2000 to 9999 ms after each accepted call.
     */
    private var timeToNextActivationMs = 0L
    /**
     * Serialises reorderTools, so the in-memory state and the persisted ordering from one call are
     * never mixed with those from another call.
     */
    private var myReorderLock = Mutex()

    override suspend fun scheduleApplicationsListRefresh(reason: ModelUpdateReason) {
        applicationRefresher.scheduleApplicationsListRefresh(reason)
    }

    /**
     * Passing the pending actions lets the JSON show running progress next to the model's entries.
     */
    private fun getApplicationStatuses(): ModelJson {
        return modelHolder.model.value.toJSON(pending)
    }

    /**
     * Counts from the model snapshot held at the time of the call, so an update check still
     * running is not included.
     */
    public fun getUpdatesCount(): Int {
        return modelHolder.model.value.getDefaultUpdatesCount()
    }

    /**
     * Looks up the installed entry for the channel, picks the item to start (the given sub-item if
     * set) and starts it. Every failure is reported to the user and never rethrown.
     */
    override suspend fun activateApplication(
        applicationType: String,
        channelId: String,
        subitem: ToolOpenItem.FeedItem?,
    ) {
        val model = modelHolder.model.value
        val local = model.findLocalEntry(applicationType, channelId)
        if (local == null) {
            Logger.error("LocalEntry not found for $applicationType $channelId")
            notifications.showErrorMessage(i18n.tr("Application not found"))
            return
        }
        // A null subitem lets the entry choose its own item to activate; a non-null one must
        // belong to this entry, or the call ends with an error message.
        val item = local.findActivateItem(subitem)
        if (item == null) {
            Logger.error("LocalItem not found for LocalEntry $local")
            notifications.showErrorMessage(i18n.tr("Application not found"))
            return
        }
        Logger.info("Action: Start ${item}")

        // Only creating the runner happens outside the try, so a failure there reaches the caller;
        // a failure to start it is shown as a message.
        val runAppAction = locals.run(item)
        try {
            runAppAction.startActivateFrame()
            Logger.info("Application started: $item")
        } catch (t: Throwable) {
            Logger.warn(t, "Application failed to start: $item Error: ${t.message}")
            notifications.showErrorMessage(i18n.tr("Cannot start {{appName}}", "appName" to item.feedItem.presentableFullNameAndVersion))
        }
    }


    /**
     * Installs a build of a remote application and returns the new local item, or a failure
     * Result. Only the installation itself may throw inside the use block. Every exit closes the
     * progress and every install attempt refreshes the local feed.
     */
    override suspend fun installApplication(applicationType: String, build: String): Result<LocalFeedItem> =
        progressManager.createProgress(
            i18n.tr("Installing…"),
            ActionProgress.ProgressType.INDETERMINATE,
            true
        ).use { progress ->
            val remoteItem =
                modelHolder.model.value.findRemoteEntry(applicationType) ?: run {
                    notifications.showErrorMessage(i18n.tr("Application not found"))

                    return@use Result.failure(IllegalStateException("Item not found"))
                }

            // findInstallItem is called without a channel, so the install always allocates a new
            // channel in doInstallItem.
            val installItem = remoteItem.findInstallItem(null, applicationType, build) ?: run {
                notifications.showErrorMessage(i18n.tr("Requested application version not found"))
                val errorMessage = "Failed to find item $applicationType $build"
                Logger.error(errorMessage)

                return@use Result.failure(IllegalStateException(errorMessage))
            }

            val licenseAgreement = installItem.remoteItem.licenseAgreement
            // An accepted agreement is stored under its full HTML text, so a changed text has to
            // be accepted again. Agreements not marked as required are never asked for.
            if (licenseAgreement?.required == true && !storageManager.isLicenseAgreementAccepted(licenseAgreement.fullHtml)) {
                // compareAndSet opens the agreement dialog only from the Normal state. If another
                // modal is already shown, the install still fails but no dialog appears.
                uiGlobalState.state.compareAndSet(
                    UIModalState.Normal,
                    UIModalState.LicenseAgreement(ToolAndItem(remoteItem.toJSON(), installItem.remoteItem))
                )

                return@use Result.failure(IllegalStateException("License agreement not accepted"))
            }

            // The statistics record is opened with the progress id, so the started and finished
            // records of one install can be matched.
            logInstallTool("started", progress.id, installItem.remoteItem.applicationType, installItem.remoteItem.build, false)

            return@use try {
                val applicationFeedItem = doInstallItem(installItem, progress)
                // The remote entry's root major version is passed as the stable version. When it
                // is higher than the installed one, initChannelSettings toggles the installed
                // version in the filter.
                val channelMajorVersion = remoteItem.rootItem.majorVersion
                initChannelSettings(applicationFeedItem, channelMajorVersion, settingsManager.settings.value.tools.updateAllAutomatically)

                logInstallTool(
                    "finished",
                    progress.id,
                    installItem.remoteItem.applicationType,
                    installItem.remoteItem.build,
                    false,
                    "succeeded",
                )

                // The freshness update is launched in this class's scope and not awaited, so the
                // success Result is returned without waiting for it.
                launch(block = InstallApplicationFreshnessUpdate(remoteItem, this@ApplicationManagerImpl))

                return@use Result.success(applicationFeedItem)
            } catch (t: Throwable) {
                val message = t.message ?: "Unknown error"
                Logger.error(t, message)

                // The progress state tells a user cancel apart from a real failure. A cancel is
                // only recorded, never shown as an error.
                if (progress.state.value.isCanceled) {
                    logInstallTool(
                        "finished",
                        progress.id,
                        installItem.remoteItem.applicationType,
                        installItem.remoteItem.build,
                        false,
                        "cancelled",
                    )
                } else {
                    logInstallTool(
                        "finished",
                        progress.id,
                        installItem.remoteItem.applicationType,
                        installItem.remoteItem.build,
                        false,
                        "failed",
                    )

                    // A failed proxy authentication gets no extra error message
                    val error = when {
                        // The cause is checked and not the exception itself. A proxy login failure
                        // yields null, so no message is shown; a missing host shows the proxy
                        // connection error of the current settings.
                        t.cause is IOException && t.cause?.message == "Failed to authenticate with proxy" -> null
                        t.cause is UnknownHostException -> settingsManager.settings.value.proxy.getThisProxyConnectionError()
                        else -> i18n.trl("Failed to install {{appName}}", "appName" to installItem.remoteItem.presentableFullNameAndVersion)
                    }

                    if (error != null) {
                        notifications.showErrorMessage(error.toLocalizedString())
                    }
                }

                Result.failure(t)
            } finally {
                // Runs on success, failure and cancel alike, so the feed shows whatever is now on
                // disk.
                locals.updateLocalFeed()
            }
        }

  /**
   * Removes one channel's active build. When toolbox has no local items for the channel, it falls
   * back to a detected installation. A busy channel and a failed uninstall both surface as
   * UninstallFailedException.
   */
  override suspend fun uninstallApplication(
    applicationType: String,
    channelId: String
  ) {
    val item: LocalFeedItem
    val matches =
      locals.localItems.value.filter { it.applicationType == applicationType && it.channelId == channelId }
    // A channel with no local items can still be removed when an installation of the same type and
    // channel was found on disk.
    if (matches.isEmpty()) {
      // Not installed through the toolbox: fall back to a detected installation
      val detected =
        locals.detectedItems.value.firstOrNull { it.applicationType == applicationType && it.channelId == channelId }
      if (detected == null) {
        notifications.showErrorMessage(i18n.tr("Application not found"))
        return
      }
      item = detected
    } else {
      // With several builds on one channel, the channel history picks the active one; the other
      // builds of the channel are not passed to the uninstall.
      item = historyHolder.getHistory(matches.first().channel).getActiveItem(matches)
    }
    Logger.info("Action: Uninstall $item")
    // Returns null when another action already holds this channel. The user is told and the caller
    // gets an exception, so nothing is removed twice.
    val actionProgress =
      pending.subscribe(item, i18n.tr("Uninstalling…"), ActionProgress.ProgressType.INDETERMINATE)
        ?: run {
          Logger.error("Failed to uninstall ${item.feedItem.presentableFullNameAndVersion}. Another action is running for the same channel and application.")
          val msg = i18n.tr("Failed to remove {{appName}}", "appName" to item.feedItem.presentableFullNameAndVersion)
          notifications.showErrorMessage(msg)
          throw UninstallFailedException("Another action is running for the same channel and application.")
        }

    try {
      doUninstallApplication(item, progress = actionProgress)
    } catch (t: Throwable) {
      // Only the message of the original error is kept; doUninstallApplication has already shown
      // its own error to the user.
      throw UninstallFailedException(t.message ?: "Uninstall failed")
    } finally {
      // The feed refresh comes before the release of the channel, so a new action on the channel
      // starts from an up to date feed.
      locals.updateLocalFeed()
      actionProgress.close()
    }
  }


  /**
   * Installs the entry's downgrade build on the same channel, then removes the current build. The
   * order means the channel is never left empty: if the install fails, the current build stays.
   */
  override suspend fun downgradeApplication(applicationType: String, channelId: String) {
    progressManager.createProgress(i18n.tr("Downgrading…"), ActionProgress.ProgressType.INDETERMINATE, true)
      .use {
        val application = modelHolder.model.value.findLocalEntry(applicationType, channelId)
        if (application == null) {
          notifications.showErrorMessage(i18n.tr("Application not found"))
          return@use
        }

        Logger.info("Action: Update ${application.localItem}")
        val requestedToolFeedItem = application.downgradeItem
        if (requestedToolFeedItem == null) {
          notifications.showErrorMessage(i18n.tr("Requested application version not found"))
          return@use
        }

        val toolChannelStatus = application.channel
        val requestedToolName = requestedToolFeedItem.remoteItem.presentableFullNameAndVersion
        val currentToolName = application.rootItem.presentableFullNameAndVersion

        try {
          // Running instances are checked before the channel is reserved, so an open tool cancels
          // the downgrade early. This path records only a started event marked failed.
          ApplicationUninstallAction.checkRunningApplications(File(application.localItem.installDir), true)
        } catch (t: Throwable) {
          Logger.warn("Application ${application.localItem} ${t.message}. Downgrade cancelled.")
          notifications.showErrorMessage(i18n.tr("Failed to downgrade {{appName}}", "appName" to currentToolName))
          logDowngradeTool("started", it.id, application.applicationType, application.localItem.build, requestedToolFeedItem.remoteItem.build, "failed")
          return@use
        }

        // This subscribe overload reuses the progress created above, so the downgrade shows a
        // single progress.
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
            // The install runs on the existing channel with the reserved lifetime, which keeps a
            // parallel action off this channel until the finally block.
            val (local, _) = locals.install(
              requestedToolFeedItem,
              toolChannelStatus,
              subscriptionLifetime,
              activationHandlers
            )
            localTool = local
          } catch (t: Throwable) {
            // A user cancel is recorded as cancelled and shows no error message, which matches how
            // installApplication treats a cancel.
            if (subscriptionLifetime.state.value.isCanceled) {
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
              t.cause is IOException && t.cause?.message == "Failed to authenticate with proxy" -> null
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
            // The old build is removed only after the new one is installed. If the removal fails,
            // both builds stay on disk and the downgrade is recorded as failed.
            removeBuild(application.localItem, subscriptionLifetime)
          } catch (t: Throwable) {
            Logger.warn("Application ${application.localItem} FAILED to be removed for downgrade: ${t.message}")
            notifications.showErrorMessage(
              i18n.tr("Cannot remove {{appName}}", "appName" to (application.localItem.feedItem.presentableFullNameAndVersion))
            )
            logDowngradeTool("finished", it.id, application.applicationType, application.localItem.build, requestedToolFeedItem.remoteItem.build, "failed")
            return@use
          }

          // Passing false as the third argument is what separates this downgrade call from the
          // two-argument call made by rollbackApplication.
          localApplicationsActiveHandler.onAppRollback(application.localItem, localTool, false)
          logDowngradeTool("finished", it.id, application.applicationType, application.localItem.build, requestedToolFeedItem.remoteItem.build, "succeeded")
          notifyApplication { applicationHandler -> applicationHandler.onApplicationChanged(localTool, application.localItem, it) }
          // Keep the build that was just replaced from being offered as an update again.
          skipUpdate(application, application.localItem.feedItem)
        } finally {
          locals.updateLocalFeed()
          subscriptionLifetime.close()
        }
      }
  }

    /**
     * Switches a channel back to its instant rollback build by removing the current build. Nothing
     * new is downloaded, so it works only while the previous build is still installed.
     */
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

        // Both rules must hold: at least channelHistory builds installed and a known rollback
        // build. For example, with channelHistory 2 and builds A (current) and B installed, B
        // becomes active; with channelHistory 3 the same pair is refused.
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

        // The channel is reserved only after the running-tool check, so a refused check never
        // blocks other actions on the channel.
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
                // Removing the current build is the whole rollback; the builds left make the
                // previous one active.
                removeBuild(actualItem, lifetime)
                Logger.debug("Application $actualItem SUCCEEDED to be removed for rollback")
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
            // The active-item handler is told first, and only then the activation handlers, so the
            // handlers see the previous build as the current one.
            localApplicationsActiveHandler.onAppRollback(actualItem, prevActual)
            notifyApplication({ it.onApplicationChanged(prevActual, actualItem, lifetime) })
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

    /**
     * Marks the entry's default update as skipped. It does nothing when there is no update to
     * skip.
     */
    override suspend fun skipDefaultUpdateItem(applicationType: String, channelId: String) {
        val local = modelHolder.model.value.findLocalEntry(applicationType, channelId)
        if (local == null) {
            notifications.showErrorMessage(i18n.tr("Application not found"))
            return
        }
        // With no default update there is nothing to skip, so the method returns without a message
        // or a statistics record.
        val remoteItem = local.getDefaultUpdateItem()?.remoteItem ?: return
        skipUpdate(local, remoteItem)
    }

    /**
     * Updates an installed channel to its default update build. The channel reservation is
     * released by the inner updateApplication, in its finally block.
     */
    override suspend fun updateApplication(applicationType: String, channelId: String) {
        progressManager.createProgress(i18n.tr("Updating…"),
            ActionProgress.ProgressType.INDETERMINATE, true).use { progress ->
            val local = modelHolder.model.value.findLocalEntry(applicationType, channelId)
            if (local == null) {
                notifications.showErrorMessage(i18n.tr("Application not found")); return
            }
            Logger.info("Action: Update ${local.localItem}")
            val update = local.getDefaultUpdateItem(true)
            if (update == null) {
                notifications.showErrorMessage(i18n.tr("Requested application version not found")); return
            }

            // The reservation shares the progress created above; closing it is left to
            // updateApplication, not to this method.
            val actionProgress = pending.subscribe(local.localItem, progress)
            if (actionProgress == null) {
                Logger.error(
                    "Failed to update ${update.remoteItem.presentableFullNameAndVersion}. " +
                        "Another action is running for the same channel and application."
                )
                notifications.showErrorMessage(i18n.tr("Failed to update {{appName}}",
                    "appName" to update.remoteItem.presentableFullNameAndVersion))
                return
            }
            // This overload is declared internal further down. It also handles an update whose
            // application type differs from the installed one.
            updateApplication(local, update, actionProgress, false)
        }
    }

    /**
     * Re-installs the entry's default update item through doInstallItem, so it lands on a new
     * channel, unlike updateApplication, which installs on the same channel.
     */
    override suspend fun updateLocalApplication(applicationType: String, channelId: String) {
        progressManager.createProgress(i18n.tr("Updating…"),
            ActionProgress.ProgressType.INDETERMINATE, true).use { progress ->
            val local = modelHolder.model.value.findLocalEntry(applicationType, channelId)
            if (local == null) {
                notifications.showErrorMessage(i18n.tr("Application not found")); return
            }
            Logger.info("Action: Re-install ${local.localItem}")
            // The call is made without the true flag that updateApplication passes.
            val reinstallItem = local.getDefaultUpdateItem()
            if (reinstallItem == null) {
                notifications.showErrorMessage(i18n.tr("Requested application version not found")); return
            }
            val actionProgress = pending.subscribe(local.localItem, progress)
            if (actionProgress == null) {
                Logger.error(
                    "Failed to re-install ${reinstallItem.remoteItem.presentableFullNameAndVersion}. " +
                        "Another action is running for the same channel and application."
                )
                notifications.showErrorMessage(i18n.tr("Failed to update {{appName}}",
                    "appName" to reinstallItem.remoteItem.presentableFullNameAndVersion))
                return
            }
            Logger.debug("Reinstalling $reinstallItem")
            try {
                // The root build of the entry is recorded as the old build in the re-install
                // statistics.
                val context = local.rootItem.build
                doUpdateLocalApplication(reinstallItem, actionProgress, context)
            } finally {
                locals.updateLocalFeed()
                actionProgress.close()
            }
        }
    }


    /**
     * Starts an update for every entry that has a default update and a free channel, running them
     * in parallel. It waits for all of them before refreshing the model once.
     */
    override suspend fun updateAllInstalledApplications() {
        Logger.info("Action: Update All")
        val progress = progressManager.createProgress(
            i18n.tr("Updating all…"),
            ActionProgress.ProgressType.INDETERMINATE,
            true
        )

        progress.use {
            // The umbrella progress is hidden; each item shows its own progress from its own
            // subscription.
            progress.hide()
            // Only one update-all may run at a time. A second call is told so and does nothing.
            val lifetime = pending.subscribeUpdateAll(progress)

            if (lifetime == null) {
                Logger.error("Another update-all is running")
                notifications.showErrorMessage(i18n.tr("Update all action is running"))
                return@use
            }

            val entries = modelHolder.model.value.localEntries
            val updates = mutableListOf<Job>()
            for (local in entries) {
                // Cancelling the update-all stops new items from being started. Items already
                // launched are reached by awaitSubLifetimeCancel.
                if (lifetime.state.value.isCanceled) {
                    break
                }
                val update = local.getDefaultUpdateItem() ?: continue
                // A channel held by another action is skipped, not waited for, so update-all never
                // blocks behind a single tool.
                val subLifetime = pending.subscribe(
                    local.localItem,
                    i18n.tr("Updating…"),
                    ActionProgress.ProgressType.INDETERMINATE
                )
                if (subLifetime == null) {
                    Logger.info("Update all: skip ${local.localItem} another action is pending")
                    continue
                }
                // The watcher runs in a separate coroutine and is not added to updates, so it does
                // not hold up joinAll.
                launch {
                    awaitSubLifetimeCancel(lifetime, subLifetime)
                }
                updates += launch {
                    updateInstalledApplication(local, this@ApplicationManagerImpl, update, subLifetime)
                }
            }
            // The update-all slot stays taken, and cancelling it reaches the items, until every
            // launched item is done.
            updates.joinAll()
            // A parallel item's refresh may list a build before its history names it active, so
            // the model is rebuilt once all are done.
            scheduleApplicationsListRefresh(ModelUpdateReason.LOCAL_FEED_UPDATED)
        }
    }

    /**
     * Deletes older builds per channel. A scheduled run keeps channelHistory builds; a manual run
     * keeps only the active one. Channels are processed one after another, each under its own
     * reservation.
     */
    override suspend fun purgeOldVersions(scheduled: Boolean) {
        Logger.info("Action: purge old versions")

        val progress = progressManager.createProgress(
            i18n.tr("Removing the older versions…"),
            if (scheduled) ActionProgress.ProgressType.HIDDEN else ActionProgress.ProgressType.INFERIOR
        )

        try {
            // Items are grouped by channel object, so each channel's builds are judged as one set.
            val groups = locals.localItems.value.groupBy { it.channel }
            groups@ for ((channel, installedItems) in groups) {
                // Detected installations are never purged, since toolbox did not install them.
                if (channel.isDetected) continue@groups
                val itemsToKeep = if (scheduled) settingsManager.settings.value.channelHistory else 1
                // For example, a manual run keeps 1, so a channel with 2 builds is purged; a
                // scheduled run with channelHistory 3 leaves a channel with 3 builds alone.
                if (installedItems.size <= itemsToKeep) continue@groups

                val history = historyHolder.getHistory(channel)
                // The active build always survives, whatever order the builds are listed in.
                val currentBuild = history.getActiveItem(installedItems)
                val dirsToKeep = mutableListOf(currentBuild.installDir)
                // The rollback build is kept only when exactly two builds are to be kept. For any
                // other count, only the active build's directory is passed as the directory to
                // keep.
                if (itemsToKeep == 2) {
                    history.getInstantRollbackItem(installedItems)?.let { dirsToKeep.add(it.installDir) }
                }

                // A channel busy with another action is skipped and tried again on the next purge.
                val subLifetime = pending.subscribe(
                    currentBuild,
                    i18n.tr("Removing the older versions…"),
                    if (scheduled) ActionProgress.ProgressType.HIDDEN else ActionProgress.ProgressType.INFERIOR
                )
                if (subLifetime == null) {
                    Logger.info("Purge old versions: skip $currentBuild another action is pending")
                    continue@groups
                }
                // PurgeOldVersionsAction is launched with the shared progress and this channel's
                // lifetime, next to the cleanup below.
                launch(block = PurgeOldVersionsAction(progress, subLifetime))
                try {
                    // A failure in one channel is only logged, so the loop goes on to the
                    // remaining channels.
                    runCleanUpAction(installedItems, dirsToKeep, subLifetime)
                } catch (e: Throwable) {
                    Logger.error(e)
                } finally {
                    locals.updateLocalFeed()
                    subLifetime.close()
                }
            }

        } finally {
            // The final refresh and the close of the shared progress happen even if grouping or
            // iterating fails.
            locals.updateLocalFeed()
            progress.close()
        }
    }


    /**
     * Opens a project in the remembered tool, or in a substitute when that tool is gone. A missing
     * project path or an unusable tool ends with a message, not an exception.
     */
    override suspend fun openProject(projectPath: String, item: OpenItem, openItems: Set<OpenItem>) {
        if (!File(projectPath).exists()) {
            Logger.error("Project doesn't exist $projectPath")
            notifications.showErrorMessage(
                i18n.tr("Project \"{{pathToProject}}\" doesn't exist", "pathToProject" to projectPath)
            )
            return
        }
        val model = modelHolder.model
        // Detected installations are searched with findVsFeedItem when the model has no entry for
        // the remembered type and channel.
        var local = model.value.findLocalEntry(item.applicationType, item.channelId)?.localItem
            ?: findVsFeedItem(locals.detectedItems.value, item.applicationType)
        // The remembered default is cleared before a substitute is searched for, so a later open
        // does not look up the missing tool again.
        if (local == null) {
            // The remembered tool is gone, so forget it as the project's default
            settingsManager.settings.update { it.setProjectDefaultOpenItem(projectPath, null) }
            // A tool whose activation dominates the remembered type is preferred. Only without one
            // is the first installed candidate from openItems that still has a model entry used.
            val dominants = findDominatingActivationItem(model.value.localEntries, item.applicationType)
            if (dominants.isEmpty()) {
                for (openItem in openItems) {
                    if (!openItem.installed) continue
                    val localEntry = model.value.findLocalEntry(openItem.applicationType, openItem.channelId)
                    if (localEntry != null) {
                        local = localEntry.localItem
                        break
                    }
                }
            } else {
                local = dominants[0].localItem
            }
        }
        if (local == null) {
            Logger.error("Failed to find activate item for recent project $projectPath")
            notifications.showErrorMessage(
                i18n.tr(
                    "Failed to open project \"{{pathToProject}}\" because {{appName}} is not installed",
                    "pathToProject" to projectPath,
                    "appName" to item.title
                )
            )
            return
        }
        Logger.info("Action: Open Project $projectPath $local")
        val appPackageRunner = locals.run(local)
        try {
            appPackageRunner.startActivateProject(projectPath)
            Logger.info("Application started: $projectPath")
        } catch (t: Throwable) {
            Logger.warn("Application failed to start: $projectPath Error: ${t.message}")
            notifications.showErrorMessage(
                i18n.tr("Cannot start {{appName}}", "appName" to local.feedItem.presentableFullNameAndVersion)
            )
        }
    }

    /**
     * Replaces the visible order of the tools and persists it, under myReorderLock.
     */
    override suspend fun reorderTools(toolKeys: List<ApplicationIdAndChannel>, key: String) {
        myReorderLock.withLock {
            _state.update {
                // Keys without a matching entry in the current state are dropped
                val ordered = toolKeys.mapNotNull { toolKey ->
                    it.local.firstOrNull {
                        it.feedItem.applicationType == toolKey.applicationId && it.channelId == toolKey.channelId
                    }
                }
                it.copy(local = ordered)
            }
            settingsManager.settings.update {
                // Any key other than "local" is stored as the manual ordering. The raw keys are
                // persisted, including ones that matched nothing in the state.
                if (key == "local")
                    it.copy(
                        ordering = it.ordering.copy(local = toolKeys)
                    )
                else
                    it.copy(
                        ordering = it.ordering.copy(manual = toolKeys)
                    )
            }
        }
    }


    /**
     * Saves the settings of an installed channel and then lets every activation handler refresh
     * the tool. A save failure returns before the handlers are called.
     */
    override suspend fun saveChannelSettings(applicationType: String, channelId: String, settingsJson: ChannelSettings) {
        val item = modelHolder.model.value.findLocalEntry(applicationType, channelId)
        if (item == null) {
            notifications.showErrorMessage(i18n.tr("Application not found"))
            return
        }
        // A failure is shown to the user but logged only at info level, and the handlers are not
        // told.
        try {
            settings.saveChannelSettings(item.localItem, settingsJson)
        } catch (t: Throwable) {
            notifications.showErrorMessage(i18n.tr("Failed to save updated settings"))
            Logger.info("Failed to update feed item settings. " + t.message)
            return
        }
        Logger.debug("Tool settings updated for ${item.rootItem} to $settingsJson")

        val localItem = item.localItem
        // The local item is taken out before the lambda, so each handler sees the same item.
        notifyApplication { it.onApplicationRefresh(localItem) }
    }


    /**
     * Hands the tool settings model to every section provider in turn. A failing provider is
     * logged and skipped, so later providers still run.
     */
    override suspend fun applySettingsModel(applicationType: String, channelId: String, model: ToolSettingsModel) {
        val entry = modelHolder.model.value.findLocalEntry(applicationType, channelId) ?: return
        Logger.info("Apply tool settings for ${entry.localItem} to $model")
        val item = entry.localItem
        settingsModelSectionProviders.forEach { settingsModelSectionProvider ->
            try {
                settingsModelSectionProvider.applyModelSettingsSection(item, model)
            } catch (e: Throwable) {
                Logger.error(e, "Unable to apply section settings: ${e.message}")
            }
        }

        // The refresh runs even when a provider failed, so the list reflects whatever was applied.
        scheduleApplicationsListRefresh(ModelUpdateReason.CHANNEL_SETTINGS_UPDATED)
    }


    /**
     * Opens the channel's user VM options file through the OS integration manager. An unknown
     * channel only shows a message.
     */
    override suspend fun openUserVmOptionsFile(
        applicationType: String,
        channelId: String,
        osIntegrationManager: OSIntegrationManager
    ) {
        val item = modelHolder.model.value.findLocalEntry(applicationType, channelId)
        if (item == null) {
            notifications.showErrorMessage(i18n.tr("Application not found"))
            return
        }
        IntelliJSettingsModelSectionProvider.openChannelVmOptionsFile(item, osIntegrationManager)
    }


    override suspend fun updateToolsInstallLocation(newInstallLocation: String) {
        // The running-tool check covers the whole apps directory under the current install root,
        // so any running tool blocks the change.
        var toolsDir = File(settingsManager.settings.value.getApplicationInstallDirectory()).div("apps")

        try {
            // The new location is saved only after the check passes, so a running tool leaves the
            // setting unchanged.
            ApplicationUninstallAction.checkRunningApplications(toolsDir, true)

            settingsManager.settings.update { it.setApplicationInstallDirectory(newInstallLocation) }
        } catch (t: Throwable) {
            // The snackbar waits for the user's choice. Each primary-action reply calls this
            // method again, so the check repeats until no tool runs or the user dismisses it.
            val result = snackbarManager.showSnackbar(SnackbarInfo.closeIDEs())
            // The primary action retries the change after the user closed the running tools
            if (result == SnackbarResult.PrimaryAction) {
                updateToolsInstallLocation(newInstallLocation)
            }
        }

    }

    /**
     * Starts the channel's active item with the given arguments. An unknown channel returns
     * silently, and a start failure reaches the caller.
     */
    override suspend fun startApplication(applicationType: String, channelId: String, arguments: List<String>) {
        val localEntry = modelHolder.model.value.findLocalEntry(applicationType, channelId) ?: return
        val installedItem = localEntry.localItem
        val application = locals.run(installedItem)
        application.start(arguments)
    }

    // Recreates the OS links of the active local applications
    suspend fun bulkUpdateOSLinks() {
        // All links are removed before any are created, so links of builds that are no longer
        // active do not stay behind.
        osLinks.cleanupOsLinks()

        val localItems = locals.localItems.value
        if (localItems.isEmpty()) {
            return
        }

        // Keeps only each channel's active build, as chosen by its history, so every channel gets
        // at most one link set.
        val latestLocalItems =
            localItems.mapNotNull { item -> if (item == historyHolder.getHistory(item.channel).getActiveItem(localItems)) item else null }

        Logger.info("Updating local application links:")
        for (localItem in latestLocalItems) {
            // Detected tools and toolbox itself are passed over; only tools installed by toolbox
            // get links from here.
            if (localItem.isDetected || UpdateManagerImpl.isSelf(localItem.applicationType)) continue

            // Each item is locked with a hidden progress. A locked channel is skipped, so its
            // links stay removed until the next run.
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
                notifyApplication { it.onApplicationRefresh(localItem, itemLock) }
                Logger.debug("Creating link for actual application $localItem")
            } catch (t: Throwable) {
                Logger.error(t, "Update OS links failed for $localItem")
            } finally
            {
                Logger.debug("PendingActions finish OS Links")
                itemLock.close()
            }
        }
        Logger.info("All links were updated")
    }

    /**
     * Every remote item is accepted except toolbox itself.
     */
    override fun isSupportedFeedjetItem(feedItem: RemoteFeedItem): Boolean {
        return !UpdateManagerImpl.isSelf(feedItem.applicationType)
    }

    /**
     * Installs an item requested from outside the main list, with no license check. It records the
     * install as externally triggered, and errors are logged but not shown or rethrown.
     */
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

            // An item still present in the remote feed uses its own major version as the stable
            // version. Any other item uses MAX, so initChannelSettings always toggles its
            // installed version.
            val stableVersion =
                if ((remotes.remoteFeed.value).items.contains(feedItem)) feedItem.majorVersion else
                    ApplicationMajorVersion.MAX
            // Automatic updates stay off for these installs, whatever the global update-all
            // setting says.
            initChannelSettings(installedItem, stableVersion, false)
            logInstallTool(
                "finished",
                progress.id,
                installItem.remoteItem.applicationType,
                installItem.remoteItem.build,
                true,
                "succeeded"
            )

            // The freshness update runs in a separate coroutine and does not hold up the install.
            launch(block = InstallFeedjetItemFreshnessUpdate(this@ApplicationManagerImpl, feedItem))
        } catch (t: Throwable) {
            Logger.error("Failed to install ${installItem.remoteItem.presentableFullNameAndVersion}: ${t.message}")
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
            locals.updateLocalFeed()
            progress.close()
        }
    }

  /**
   * Writes the starting filter and auto-update flag for a newly installed channel.
   */
  private suspend fun initChannelSettings(
    installedItem: LocalFeedItem,
    stableVersion: ApplicationMajorVersion,
    installAutomatically: Boolean,
  ) {
    val installedVersion = installedItem.feedItem.majorVersion
    val filter = LocalApplicationsFilter.fromFeedItem(installedItem.feedItem)

    // For example, when the stable version is greater than the installed one, which is always the
    // case for MAX, the installed version is toggled in the filter before it is saved.
    if (stableVersion > installedVersion) {
      filter.toggleVersionFilter(installedVersion)
    }

    settings.updateSettings(installedItem.channel) {
      it.filter = filter.toFilterInSettings()
      it.installAutomatically = installAutomatically
    }
  }

  /**
   * Sets automatic updates for all channels at once. Detected channels and channels still
   * installing are left out.
   */
  fun setAutoUpdateAllTools(autoUpdate: Boolean) {
    // The set removes duplicate channels, so a channel with several builds is updated once.
    val rv = locals.localItems.value.filter { !it.isDetected && !it.channel.isInstalling }.map { it.channel }.toSet()
    // Each channel is written in its own coroutine, so the call returns before the settings are
    // saved.
    rv.forEach { launch { settings.updateSettings(it) { channelSettings -> channelSettings.installAutomatically = autoUpdate } } }
  }

  /**
   * Every URI is accepted; unsuitable ones are refused inside handle, which reports its own
   * errors.
   */
  override fun canHandle(uri: URI): Boolean {
    return true
  }

  /**
   * Handles a protocol URL: throttles frequent calls, picks the tool by the URL's host, and opens
   * a project, checks out a repository or forwards the whole URL to the tool, recording the
   * outcome in statistics.
   */
  override suspend fun handle(uri: URI) {
    // Waiting for the initial detection lets detected tools be found even for a URL that arrives
    // right at startup.
    locals.awaitInitialDetection()
    // Throttling happens before anything is parsed, so refused calls cost nothing beyond the
    // timing check.
    if (isDDoSAttack()) {
      Logger.warn("Suspiciously frequent call of JB protocol usage. Ignoring $uri")
      return
    }

    Logger.info("Action: Activate URL $uri")
    // checkout.repo names a repository. When it matches a known project, that project is opened
    // instead of forwarding the URL.
    val query = uri.parseQuery()
    val remoteUrl = query["checkout.repo"]
    // An absent repository is passed as an empty string, so getProtocol always gets a value.
    val protocol: String? = getProtocol(remoteUrl ?: "")

    val rootProject = remoteUrl?.let { projectManager.getProjectByVcsInfo(VcsInfo(it)) }
    val projectName = query["project"]
    // The statistics action is null for navigation to a named project, "open" for a known
    // repository, and "checkout" otherwise.
    val place = if(projectName != null) null else if (rootProject != null) {
      "open"
    } else "checkout"

    // Pairs the application type with the entry chosen to handle the URL
    val (appType, local) = try {
      // Only the first label of the host is matched; for example, a host "abc.def" gives "abc".
      val id = uri.host.split(".")[0]
      // An explicit project name wins over the name of the project found for the repository.
      val item = getActivateApplicationByURL(uri, id, projectName ?: rootProject?.name)
      item.localItem.feedItem.applicationType to item
    } catch (t: Throwable) {
      val msg = t.message
      Logger.warn(t, "Failed to select application to activate $uri $msg")
      if(projectName != null) {
        statisticsManager.logger.logVararg(Fus.Counters.Extension.navigate) { successful = false }
      } else {
        statisticsManager.logger.logVararg(Fus.Counters.Extension.project) { successful = false; this.protocol = protocol; action = place }
      }

      notifications.showErrorMessage(i18n.tr("Failed to find application for URL {{url}}",
                                             "url" to uri.toString()))
      return
    }

    // The first path segment picks the command. For example, "/open/x" splits into "", "open" and
    // "x", so the segment is "open"; an empty path gives "".
    when (uri.path.split("/").let { if (it.count() > 1) it[1] else ""}) {
      "open" -> {
        // This branch only logs. Nothing is started and no statistics are recorded.
        Logger.info("OPEN command is temporarily disabled for the jetbrains:// protocol")
      }
      else -> {
        try {
          val runAction = locals.run(local.localItem)
          // A known repository opens its local path; any other URL is passed whole to the tool.
          if(rootProject != null) {
            runAction.startActivateProject(rootProject.path)
            statisticsManager.logger.logVararg(Fus.Counters.Extension.project) { successful = true; host = appType; this.protocol = protocol; action = place }
          } else {
            // A repository URL that getProtocol cannot read is refused. errorResult sits inside
            // the try, so the catch below reports it as a start failure.
            if(remoteUrl != null && protocol == null) {
              errorResult("remoteUrl incorrect, please check the link")
            }
            runAction.startActivateProtocol(uri.toString())
            if(projectName != null) {
              statisticsManager.logger.logVararg(Fus.Counters.Extension.navigate) { successful = true; host = appType }
            } else {
              statisticsManager.logger.logVararg(Fus.Counters.Extension.project) { successful = true; host = appType; this.protocol = protocol; action = place }
            }

          }

          Logger.info("Application started: $uri")
          // Returning here means the failure statistics below are reached only after the catch
          // ran.
          return
        } catch (t: Throwable) {
          Logger.warn("Application failed to start: $uri Error: ${t.message}")
          val msg = i18n.tr("Cannot start {{appName}}",
                            "appName" to local.localItem.feedItem.presentableFullNameAndVersion)
          notifications.showErrorMessage(msg)
        }
        if(projectName != null) {
          statisticsManager.logger.logVararg(Fus.Counters.Extension.navigate) { successful = false; host = appType }
        } else {
          statisticsManager.logger.logVararg(Fus.Counters.Extension.project) { successful = false; host = appType; this.protocol = protocol; action = place }
        }

      }
    }
  }


  // Detects protocol activations that come too often and backs off the allowed rate
  private fun isDDoSAttack(): Boolean {
    // Two tests are made: a call within about one second of the last one is always refused, and a
    // call within the adaptive window is refused once more than three such calls have been
    // counted.
    val now = Instant.now()
    val isDDoSCritical = lastActivatedAt.plusMillis(criticalGapMs + Random().nextInt(100)).isAfter(now)
    val isDDoSSuspicious = lastActivatedAt.plusMillis(timeToNextActivationMs).isAfter(now)
    if (isDDoSSuspicious) {
      // The counter grows only for calls inside the adaptive window and falls to 0 only after a
      // quiet spell five times that window.
      suspiciousCalls++
    } else if (lastActivatedAt.plusMillis(timeToNextActivationMs * 5).isBefore(now)) {
      suspiciousCalls = 0
    }
    // For example, with a window of 5000 ms a call 500 ms after the last is refused as critical; a
    // call 3000 ms after is refused only if it is the fourth suspicious call or later.
    val isDDoS = isDDoSCritical || (isDDoSSuspicious && suspiciousCalls > 3)
    lastActivatedAt = now
    // Two hours in seconds, which caps the doubled window at 7 200 000 ms before the jitter is
    // added.
    val maxTimeBetweenCalls = 3600 * 2
    // For example, a refused call with a 5000 ms window sets it to 10000 to 10999 ms; an accepted
    // call sets it to 2000 to 9999 ms. lastActivatedAt moves on every call, refused ones too.
    timeToNextActivationMs = if (isDDoS) min(2 * timeToNextActivationMs, (maxTimeBetweenCalls * 1000).toLong()) + Random().nextInt(1000) else criticalGapMs * 2 + Random().nextInt(8000)
    return isDDoS
  }



  /**
   * Calls each activation handler in list order. A failure in one is logged under its name and the
   * next handler still runs, so callers never see a handler exception.
   */
  internal suspend inline fun notifyApplication(handler: suspend (ApplicationHandler) -> Unit) {
    activationHandlers.forEach {
      try {
        handler(it)
      } catch (e: Throwable) {
        Logger.warn(e, "${it.name} failed: ${e.message}")
      }
    }
  }

    /**
     * Installs an item on its own channel or on a newly allocated one, and adds the channel to the
     * local ordering around the install. With updateFromSupersededBuild set, the ordering and the
     * installed notification are left to the caller.
     */
    private suspend fun doInstallItem(
        installItem: InstallItem,
        progress: ActionProgress,
        updateFromSupersededBuild: Boolean = false
    ): LocalFeedItem {
        Logger.info { "Action: Install ${installItem.toDebugString()}" }
        installItem.channel?.let {
            Logger.warn {
                "InstallItem for new item of type ${installItem.remoteItem.applicationType} has channel set to ${it.channelId}"
            }
        }

        // A channel already set on the item is used as is, though the warning above notes that a
        // new item normally has none.
        val channel: LocalChannel = installItem.channel ?: locals.allocNewChannel(installItem, progress)
        // A null reservation means another action owns the channel, and the install stops before
        // anything is written.
        val pendingLifetime = pending.subscribe(installItem, channel, progress)
            ?: errorResult(
                "Failed to install ${installItem.remoteItem.presentableFullNameAndVersion}. " +
                    "Another action is running for the same channel and application."
            )
        Logger.debug { "Installing $installItem" }

        // The channel is added to the ordering before installing, so it is already placed when the
        // new tool first shows in the list.
        if (!updateFromSupersededBuild) {
            settingsManager.settings.update { oldSettings ->
                oldSettings.copy(
                    ordering = oldSettings.ordering.copy(
                        local = oldSettings.ordering.local.plus(channel.toApplicationIdAndChannel())
                    )
                )
            }
        }

        val (localAfterInstall, _) =
            try {
                locals.install(installItem, channel, pendingLifetime, activationHandlers)
            } catch (t: Throwable) {
                // For a superseded build the ordering was not touched, so the error is passed on
                // without cleanup.
                if (updateFromSupersededBuild) {
                    throw t
                }
                Logger.info { "Installation failed, removing item from ordering" }
                settingsManager.settings.update { old: SelfSettings ->
                    old.copy(
                        ordering = old.ordering.copy(
                            local = old.ordering.local.filterNot { it == channel.toApplicationIdAndChannel() }
                        )
                    )
                }
                throw t
            }

        Logger.debug { "Application $installItem installed" }

        // A superseded build is reported by the caller as a change of the old tool, not as a fresh
        // install.
        if (!updateFromSupersededBuild) {
            notifyApplication { it.onApplicationInstalled(localAfterInstall, progress) }
        }
        localApplicationsActiveHandler.onAppInstalled(localAfterInstall)
        // Post-install steps run after the handlers have seen the install, and a required step
        // that fails makes the whole install fail.
        applyPostInstallStep(localAfterInstall, progress)
        notifications.showInfoMessage(
            i18n.tr("{{toolName}} installed", "toolName" to installItem.remoteItem.presentableFullNameAndVersion)
        )

        return localAfterInstall
    }

    /**
     * Returns the first entry, in list order, whose activation hosts include the host, compared
     * case-insensitively. An entry whose channel is still installing is passed over.
     */
    private fun findActivationItemByHost(
        items: List<ApplicationManagerModelLocalEntry>,
        host: String
    ): ApplicationManagerModelLocalEntry? {
        for (item in items) {
            val localItem = item.localItem
            val activation = localItem.feedItem.activation ?: continue
            val activationHosts = activation.hosts ?: continue
            for (activationHost in activationHosts) {
                if (host.equals(activationHost, true)) {
                    if (localItem.channel.isInstalling) continue
                    return item
                }
            }
        }
        return null
    }

    /**
     * Finds the entry that should handle a URL: the named project's default tool when it serves
     * the host, otherwise the first matching entry or a tool that dominates it.
     */
    fun getActivateApplicationByURL(uri: URI, matchHost: String, projectName: String?): ApplicationManagerModelLocalEntry {
        val localItems = arrayListOf<ApplicationManagerModelLocalEntry>()
        // The project's default tools are placed first, so findActivationItemByHost checks them
        // before the general entries.
        if (projectName != null) {
            val model = modelHolder.model
            for (project in projectManager.state.value.localProjects) {
                if (project.name == projectName) {
                    val (appType, channelId) = project.defaultOpenItem
                    val projectDefaultApp = model.value.findLocalEntry(appType, channelId)
                    if (projectDefaultApp != null) {
                        localItems.add(projectDefaultApp)
                    }
                }
            }
        }
        // The model entries are added after the project defaults, so a default tool can appear
        // twice; the earlier copy is the one matched.
        localItems.addAll(modelHolder.model.value.localEntries)

        val directMatchItem = findActivationItemByHost(localItems, matchHost)
            ?: errorResult("No installed application found for host '$matchHost'")

        Logger.debug { "For URL $uri found: ${directMatchItem.localItem}" }
        // The shortcut applies only when the first item, the project default, matched; a
        // dominating tool then cannot take over a project's chosen tool.
        if (projectName != null && localItems[0] == directMatchItem) {
            return directMatchItem
        }

        // For example, if entry A matches the host and entry B's activation lists A's type in
        // dominates, B is returned; with several dominators the first one is used.
        val dominators = findDominatingActivationItem(localItems, directMatchItem.applicationType)
        if (dominators.isEmpty()) {
            return directMatchItem
        }

        val dominator = dominators[0]
        Logger.debug { "Found dominator ${dominator.localItem}" }
        return dominator
    }

    /**
     * The activation handlers are told through the callback passed to locals.removeBuild.
     */
    private suspend fun removeBuild(item: LocalFeedItem, progress: ActionProgress) {
        locals.removeBuild(item, progress) { notifyApplication { it.onApplicationRemoved(item) } }
    }

    private suspend fun runUninstallAction(item: LocalFeedItem, progress: ActionProgress) {
        locals.uninstall(item, progress)
    }

    /**
     * Directory paths are turned into files for locals.cleanUp; every item the cleanup removes is
     * reported to the activation handlers.
     */
    private suspend fun runCleanUpAction(installedItems: List<LocalFeedItem>, latestDirs: List<String>, progress: ActionProgress) {
        val latestDirsFiles = latestDirs.map { File(it) }
        locals.cleanUp(installedItems, progress, latestDirsFiles) { item -> notifyApplication { it.onApplicationRemoved(item) } }
    }

  /**
   * Installs an update on the entry's own channel and returns the new item, or null when the
   * install failed or was cancelled. Errors after a successful install are passed on to the
   * caller.
   */
  internal suspend fun doUpdateApplication(
    local: ApplicationManagerModelLocalEntry,
    installItem: InstallItem,
    progress: ActionProgress,
    isAutoUpdate: Boolean,
    isUpdateAll: Boolean = false,
  ): LocalFeedItem? {
    // Only the install itself is reported as a failed update; later steps propagate their errors
    val (app, patchInfo) = try {
      logUpdateTool(
        "started",
        progress.id,
        local.localItem.applicationType,
        local.rootItem.build,
        installItem.remoteItem.build,
        isUpdateAll = isUpdateAll,
        isAutoUpdate = isAutoUpdate,
      )
      locals.install(
        installItem,
        local.channel,
        progress,
        activationHandlers
      )
    } catch (t: Throwable) {
      if (progress.state.value.isCanceled) {
        logUpdateTool(
          "finished",
          progress.id,
          local.localItem.applicationType,
          local.rootItem.build,
          installItem.remoteItem.build,
          "cancelled",
          isUpdateAll,
          isAutoUpdate
        )
      } else {
        logUpdateTool(
          "finished",
          progress.id,
          local.localItem.applicationType,
          local.rootItem.build,
          installItem.remoteItem.build,
          "failed",
          isUpdateAll,
          isAutoUpdate
        )
        Logger.error("Failed to update application: ${t.message}")
        // Automatic updates never show an error message; a failure is only logged and recorded.
        if (!isAutoUpdate) {
          val message = when {
            t.cause is IOException && t.cause?.message == "Failed to authenticate with proxy" -> null
            t.cause is UnknownHostException -> {
              val proxySettings = settingsManager.settings.value.proxy
              proxySettings.getThisProxyConnectionError()
            }

            else -> {
              i18n.trl(
                "Failed to update {{appName}}",
                "appName" to local.rootItem.presentableFullNameAndVersion
              )
            }
          }
          if (message != null) {
            notifications.showErrorMessage(message.toLocalizedString())
          }
        }
      }
      // null tells updateApplication that nothing was installed, so it skips the purge of old
      // versions.
      return null
    }
    Logger.debug("Application ${installItem} installed")
    // The filter is rebuilt from the new remote item, which replaces any filter saved for the old
    // build.
    settings.updateSettings(app.channel) { channelSettings ->
      channelSettings.filter = LocalApplicationsFilter.fromFeedItem(installItem.remoteItem).toFilterInSettings()
    }
    // Handlers get the new item and the replaced one, so they can move state from the old build to
    // the new one.
    notifyApplication { handler -> handler.onApplicationChanged(app, local.localItem, progress) }
    localApplicationsActiveHandler.onAppUpdate(app)
    applyPostInstallStep(app, progress)
    logUpdateTool(
      "finished",
      progress.id,
      local.localItem.applicationType,
      local.rootItem.build,
      installItem.remoteItem.build,
      "succeeded",
      isUpdateAll,
      isAutoUpdate,
      patchInfo.toString()
    )
    notifications.showInfoMessage(
      i18n.tr(
        "{{toolName}} installed",
        "toolName" to installItem.remoteItem.presentableFullNameAndVersion
      )
    )
    return app
  }

  /**
   * Re-installs through doInstallItem and returns the new item, or null on failure. Only install
   * failures are reported to the user; a failed settings write is just logged.
   */
  internal suspend fun doUpdateLocalApplication(
    installItem: InstallItem,
    progress: ActionProgress,
    oldBuild: String,
    isUpdateAll: Boolean = false,
  ): LocalFeedItem? {
    try {
      logUpdateLocalTool(
        "started",
        progress.id,
        installItem.remoteItem.applicationType,
        oldBuild,
        installItem.remoteItem.build,
        isUpdateAll
      )
      val app = doInstallItem(installItem, progress)
      val filter = LocalApplicationsFilter.fromFeedItem(app.feedItem)
      // The inner try keeps a settings or statistics failure from turning a finished install into
      // a failed one.
      try {
        settings.updateSettings(app.channel) { localSettings -> localSettings.filter = filter.toFilterInSettings() }

        logUpdateLocalTool(
          "finished",
          progress.id,
          installItem.remoteItem.applicationType,
          oldBuild,
          installItem.remoteItem.build,
          isUpdateAll,
          "succeeded"
        )
      } catch (e: Throwable) {
        Logger.error(e, "Failed to write channel settings")
      }
      // The item is returned even if writing its settings failed, since the build is installed.
      return app
    } catch (t: Throwable) {
      Logger.error(t, "Failed to update local application")
      if (progress.state.value.isCanceled) {
        logUpdateLocalTool(
          "finished",
          progress.id,
          installItem.remoteItem.applicationType,
          oldBuild,
          installItem.remoteItem.build,
          isUpdateAll,
          "cancelled"
        )
      } else {
        logUpdateLocalTool(
          "finished",
          progress.id,
          installItem.remoteItem.applicationType,
          oldBuild,
          installItem.remoteItem.build,
          isUpdateAll,
          "failed"
        )
        val message = when {
          t.cause is IOException && t.cause?.message == "Failed to authenticate with proxy" -> null
          t.cause is UnknownHostException -> {
            val proxySettings = settingsManager.settings.value.proxy
            proxySettings.getThisProxyConnectionError()
          }

          else -> {
            i18n.trl(
              "Failed to update {{appName}}",
              "appName" to installItem.remoteItem.presentableFullNameAndVersion
            )
          }
        }

        if (message != null) {
          notifications.showErrorMessage(message.toLocalizedString())
        }
      }
    } finally {
      // The local feed is refreshed whatever the outcome
      locals.updateLocalFeed()
    }
    return null
  }

  /**
   * Runs the before-uninstall steps and handlers, removes the item and drops it from the ordering.
   * With updateFromSupersededBuild set, no statistics are recorded, because the caller records the
   * whole replacement.
   */
  private suspend fun doUninstallApplication(
    local: LocalFeedItem, progress: ActionProgress, updateFromSupersededBuild: Boolean = false
  ) {
    // A required before-uninstall step that fails stops the uninstall before anything is removed.
    applyBeforeUninstallStep(local, progress)
    notifyApplication { it.onApplicationBeforeUninstall(local) }

    try {
      runUninstallAction(local, progress)
    } catch (t: Throwable) {
      Logger.warn(t, "Failed to uninstall ${local.feedItem.presentableFullNameAndVersion} ${t.message}")

      if (!updateFromSupersededBuild) {
        statisticsManager.logger.logVararg(Fus.Counters.ToolAction.uninstall, UninstallFailedReport(local))
      }

      notifications.showErrorMessage(
        i18n.tr(
          "Failed to uninstall {{appName}}",
          "appName" to local.feedItem.presentableFullNameAndVersion
        )
      )
      // The error is shown to the user here and then rethrown, so the caller does not have to show
      // it again.
      throw IllegalStateException(t.message ?: "Failed to uninstall ${local.feedItem.presentableFullNameAndVersion}")
    }

    // Detected tools are listed in the manual ordering and installed ones in the local ordering,
    // so each is removed from its own list.
    settingsManager.settings.update {
      val feedItemAppIdAndChannel = ApplicationIdAndChannel(local.applicationType, local.channelId)
      val updatedSettings = if (local.isDetected) {
        it.copy(ordering = it.ordering.copy(manual = it.ordering.manual.filterNot { it == feedItemAppIdAndChannel }))
      } else {
        it.copy(ordering = it.ordering.copy(local = it.ordering.local.filterNot { it == feedItemAppIdAndChannel }))
      }

      updatedSettings
    }

    if (!updateFromSupersededBuild) {
      statisticsManager.logger.logVararg(Fus.Counters.ToolAction.uninstall, UninstallSucceededReport(local))
    }

    notifyApplication { it.onApplicationUninstalled(local, progress) }
    localApplicationsActiveHandler.onAppRemoved(local)
  }

  /**
   * Channel settings can turn off single post-install steps; with no saved settings no step is
   * skipped.
   */
  private suspend fun applyPostInstallStep(item: LocalFeedItem, progress: ActionProgress) {
    applyAdditionalInstallSteps(
      InstallStage.Install,
      item.feedItem.postInstallSteps,
      settings.loadChannelSettings(item.channel)?.afterInstallStepSettings ?: emptyMap(),
      progress,
      item
    )
  }

  /**
   * Same as the post-install case, but with the before-uninstall steps and their own settings.
   */
  private suspend fun applyBeforeUninstallStep(item: LocalFeedItem, progress: ActionProgress) {
    applyAdditionalInstallSteps(
      InstallStage.Uninstall,
      item.feedItem.beforeUninstallSteps,
      settings.loadChannelSettings(item.channel)?.beforeUninstallStepSettings ?: emptyMap(),
      progress,
      item
    )
  }

  /**
   * Runs each step in order in a new temp directory with a timestamped log directory. Handlers may
   * rewrite the step and its commands. A required step that fails stops the run, while an optional
   * one is skipped.
   */
  private suspend fun applyAdditionalInstallSteps(
    stage: InstallStage,
    steps: List<AdditionalInstallStep>,
    stepsSettings: Map<String, AdditionalStepSettings>,
    progress: ActionProgress,
    item: LocalFeedItem
  ) {
    for (step in steps) {
      // only steps that have an entry in the settings can be skipped
      val shouldSkip = if (stepsSettings.containsKey(step.id)) {
        !(stepsSettings[step.id]?.enabled ?: step.enabled)
      } else {
        false
      }
      if (shouldSkip) {
        Logger.info("$stage Step '${step.id}' is disabled ${if (step.enabled) "in settings" else "by default"}")
        continue
      }

      if (step.progress.visible) {
        progress.update(i18n.tr(step.progress.message), false)
      }
      // Each step gets its own temp directory, deleted in the finally below even when the step is
      // skipped or fails.
      val temp = Files.createTempDirectory("toolbox-temp").toFile()

      // The name is "update-", the progress id, a hyphen, the date as eight digits, a hyphen and
      // the time as six digits.
      val updateName = DateTimeFormatterBuilder().appendLiteral("update-${progress.id}-")
        .appendValue(ChronoField.YEAR, 4)
        .appendValue(ChronoField.MONTH_OF_YEAR, 2)
        .appendValue(ChronoField.DAY_OF_MONTH, 2)
        .appendLiteral('-')
        .appendValue(ChronoField.HOUR_OF_DAY, 2)
        .appendValue(ChronoField.MINUTE_OF_HOUR, 2)
        .appendValue(ChronoField.SECOND_OF_MINUTE, 2)
        .toFormatter()
        .format(LocalDateTime.now())

      val logDirectory = logsDirectory / updateName
      logDirectory.mkdirs()
      Logger.info("Using $logDirectory as log directory for post install step ${step.id}")

      var mustRun = true

      // allow handlers to adjust the step
      var installStep = step
      // Each handler gets the step as changed by the previous one. After a handler fails, later
      // handlers still run but the step is not run.
      activationHandlers.forEach { handler ->
        try {
          installStep = handler.processInstallStep(
            stage,
            item,
            installStep,
            temp,
            logDirectory
          )
        } catch (t: Throwable) {
          Logger.error("Failed to prepare post install step: ${t.message}")
          mustRun = false

          // A failing handler stops an optional step only; a required step passes the error on at
          // once.
          if (installStep.required) {
            throw t
          }
        }
      }

      // The continue below is inside the try, so the step's cleanup and temp removal still run for
      // a skipped step.
      try {
        if (!mustRun) {
          Logger.warn("Post install step ${installStep.id} preparation failed, skipping")
          // if step is optional just skip it
          continue
        }

        for (command in installStep.commands) {
          var commandToRun = command
          // allow handlers to adjust the step command
          activationHandlers.forEach { handler ->
            commandToRun = handler.processInstallStepCommand(stage, item, installStep, commandToRun, temp, logDirectory)
          }

          try {
            val replacements = mapHomeAndTemp(temp.path)

            // An empty executable means the command runs through the installed tool itself and is
            // waited for; otherwise a process is started.
            if (commandToRun.executable.isEmpty()) {
              val runTask = locals.run(item)
              runTask.start(
                commandToRun.getArguments(replacements),
                wait = true,
                additionalEnvironment = commandToRun.additionalEnvironmentVariables.toMutableMap()
              )
            } else {
              // A relative executable is resolved against the application directory, which is also
              // the working directory.
              val fileExecutable = File(commandToRun.executable)

              Processes.executeProcessAndWait(
                if (fileExecutable.isAbsolute) fileExecutable else item.applicationDir.resolve(fileExecutable),
                commandToRun.getArguments(replacements),
                item.applicationDir,
                additionalEnvironment = commandToRun.additionalEnvironmentVariables.toMutableMap()
              )
            }
          } catch (t: Throwable) {
            Logger.info("Failed to run post install step ${installStep.id} ${t.message}")

            // An optional command's failure is only logged, and the step's next command still
            // runs.
            if (installStep.required) {
              throw t
            }
          } finally {
            // Command cleanup runs for every command, whether it passed or failed.
            activationHandlers.forEach { handler ->
              handler.cleanupInstallStepCommand(stage, item, installStep, commandToRun, temp, logDirectory)
            }
          }
        }
      } finally {
        activationHandlers.forEach { handler ->
          handler.cleanupInstallStep(stage, item, installStep, temp, logDirectory)
        }

        temp.deleteRecursively()
      }
    }
  }

  /**
   * Builds the placeholder map passed to getArguments: $HOME maps to the user's home and $TEMP to
   * the step's temp directory.
   */
  private fun mapHomeAndTemp(tempPath: String): Map<String, String> = mapOf(
    "\$HOME" to StandardPaths.home.absolutePath,
    "\$TEMP" to tempPath
  )

    /**
     * Applies an update in place when the type matches. Otherwise the new type replaces the old
     * channel: it is installed, settings are moved, the old tool is removed and the new one takes
     * its place in the ordering. Failures are recorded but not rethrown, and the lifetime is
     * always closed.
     */
    internal suspend fun updateApplication(
        local: ApplicationManagerModelLocalEntry, installItem: InstallItem, lifetime: ActionProgress,
        isAutoUpdate: Boolean, isUpdateAll: Boolean = false,
    ) {
        var item: LocalFeedItem? = null

        try {
            Logger.debug("Installing $installItem")

            // When the types match, doUpdateApplication records its own statistics, so the catch
            // below records only for a change of type.
            if (installItem.remoteItem.applicationType == local.applicationType) {
                item = doUpdateApplication(local, installItem, lifetime, isAutoUpdate, isUpdateAll)
            } else {
                logUpdateTool(
                    "started",
                    lifetime.id,
                    local.localItem.applicationType,
                    local.rootItem.build,
                    installItem.remoteItem.build,
                    isAutoUpdate = isAutoUpdate, isUpdateAll = isUpdateAll
                )
                // The old position is read before the new install, which would otherwise append
                // the new channel to the ordering.
                val order =
                    settingsManager.settings.value.getOrderingIndex(local.applicationType, local.channelId)
                // Installing as superseded keeps doInstallItem from touching the ordering and from
                // sending an installed notification.
                item = doInstallItem(installItem, lifetime, true)
                notifyApplication {
                    it.onApplicationChanged(item, local.localItem, lifetime)
                }
                // The old channel's settings are copied when they exist; otherwise the new channel
                // starts from defaults with the global auto-update flag.
                val originalChannelSettings = settings.loadChannelSettings(local.channel)

                if (originalChannelSettings != null) {
                    Logger.info("Copying channel settings to superseded application")
                    settings.saveChannelSettings(item.channel, originalChannelSettings)
                } else {
                    initChannelSettings(
                        item, ApplicationMajorVersion.MAX, settingsManager.settings.value.tools.updateAllAutomatically
                    )
                }

                // A failure to delete the old settings is only logged, so the old tool is still
                // uninstalled.
                try {
                    settings.removeSettings(local.channel)
                } catch (t: Throwable) {
                    Logger.warn(t)
                }

                // Uninstalling as superseded keeps the uninstall out of the statistics, since the
                // replacement is recorded as one update.
                doUninstallApplication(local.localItem, lifetime, true)

                settingsManager.settings.update {
                    val entry = ApplicationIdAndChannel(item.applicationType, item.channelId)
                    val newOrdering = it.ordering.local.toMutableList()
                    // For example, with old index 2 and a list of 3, the new entry goes to index
                    // 2; with a list of 1 it is appended.
                    if (newOrdering.count() >= order) newOrdering.add(order, entry)
                    else newOrdering.add(entry)

                    it.copy(ordering = it.ordering.copy(local = newOrdering.toList()))
                }

                logUpdateTool(
                    "finished",
                    lifetime.id,
                    installItem.remoteItem.applicationType,
                    local.rootItem.build,
                    installItem.remoteItem.build,
                    "succeeded",
                    isAutoUpdate = isAutoUpdate, isUpdateAll = isUpdateAll
                )
            }
        } catch (t: Throwable) {
            // The failure is only logged; it is not rethrown to the caller.
            if (installItem.remoteItem.applicationType != local.applicationType) {
                if (lifetime.state.value.isCanceled) {
                    logUpdateTool(
                        "finished",
                        lifetime.id,
                        local.localItem.applicationType,
                        local.rootItem.build,
                        installItem.remoteItem.build,
                        "cancelled",
                        isAutoUpdate = isAutoUpdate, isUpdateAll = isUpdateAll
                    )
                } else {
                    logUpdateTool(
                        "finished",
                        lifetime.id,
                        local.localItem.applicationType,
                        local.rootItem.build,
                        installItem.remoteItem.build,
                        "failed",
                        isAutoUpdate = isAutoUpdate, isUpdateAll = isUpdateAll
                    )
                }
            }
        } finally {
            locals.updateLocalFeed()
            lifetime.close()

            // Old builds are purged only when a new item was installed, using the scheduled rule
            // that keeps channelHistory builds.
            if (item != null) {
                purgeOldVersions(true)
            }
        }
    }

    /**
     * Marks the given remote build as skipped in the channel settings of the local entry
     * and reports the action. Failures are logged, not rethrown.
     */
    private suspend fun skipUpdate(local: ApplicationManagerModelLocalEntry, skipItem: RemoteFeedItem) {
        try {
            val item = local.localItem

            Logger.info("Action: Skip update to $skipItem")

            val channelSettings = local.settings

            // The filter is rebuilt from the entry's saved settings, so earlier skips and version
            // choices are kept.
            val filter = LocalApplicationsFilter.fromSettingsJSON(channelSettings)

            filter.skipUpdate(skipItem.build)

            settings.updateSettings(item.channel) { settings ->
                settings.filter = filter.toFilterInSettings()
            }

            // The report is sent only after the settings were written; a failed write skips it.
            statisticsManager.logger.logVararg(Fus.Counters.ToolAction.skipUpdate, SkipUpdateLogAction(item, local, skipItem))

        } catch (e: Throwable) {
            Logger.error(e, "Failed to write channel settings")
        }
    }

    /**
     * Stores the agreement as accepted and closes its dialog. A different modal state is left
     * unchanged.
     */
    override suspend fun acceptLicenseAgreement(licenseAgreement: LicenseAgreement) {
        storageManager.setLicenseAgreementAccepted(licenseAgreement.fullHtml)

        // The update changes the state only while the agreement dialog is the current modal.
        uiGlobalState.state.update { state ->
            when (state) {
                is UIModalState.LicenseAgreement -> UIModalState.Normal
                else -> state
            }
        }
    }

    override fun declineLicenseAgreement(licenseAgreement: LicenseAgreement) {
        // Only the first 20 characters of the text are logged, or all of it when it is shorter.
        Logger.info("Declined license agreement ${licenseAgreement.fullHtml.substring(0, min(20, licenseAgreement.fullHtml.length))}...")

        uiGlobalState.state.update { state ->
            when (state) {
                is UIModalState.LicenseAgreement -> UIModalState.Normal
                else -> state
            }
        }
    }

    /**
     * Each helper sends one statistics event; stage is "started" or "finished", and the result is
     * set only on finished events.
     */
    private fun logUpdateTool(stage: String,
                              id: Int,
                              tool: String,
                              fromBuild: String,
                              toBuild: String,
                              result: String? = null,
                              isUpdateAll: Boolean = false,
                              isAutoUpdate: Boolean = false,
                              patch: String? = null) {
        statisticsManager.logger.logVararg(
            Fus.Counters.ToolAction.update,
            LogUpdateToolAction(id, tool, stage, fromBuild, toBuild, isUpdateAll, isAutoUpdate, result, patch)
        )
    }

    /**
     * Re-installs are recorded under their own counter, separately from updates.
     */
    private fun logUpdateLocalTool(stage: String,
                                   id: Int,
                                   tool: String,
                                   oldBuild: String,
                                   newBuild: String,
                                   isUpdateAll: Boolean,
                                   result: String? = null) {
        statisticsManager.logger.logVararg(
            Fus.Counters.ToolAction.reinstall,
            LogUpdateLocalToolAction(id, tool, stage, oldBuild, newBuild, isUpdateAll, result)
        )
    }

    /**
     * Downgrades record the build left and the build installed.
     */
    private fun logDowngradeTool(stage: String,
                                 id: Int,
                                 tool: String,
                                 fromBuild: String,
                                 toBuild: String,
                                 result: String? = null) {
        statisticsManager.logger.logVararg(
            Fus.Counters.ToolAction.downgrade,
            LogDowngradeToolAction(id, tool, stage, fromBuild, toBuild, result)
        )
    }

    /**
     * externalTrigger marks installs requested from outside the main list, as in
     * installFeedjetItem.
     */
    private fun logInstallTool(stage: String,
                               id: Int,
                               tool: String,
                               build: String,
                               externalTrigger: Boolean,
                               result: String? = null) {
        statisticsManager.logger.logVararg(
            Fus.Counters.ToolAction.install,
            LogInstallToolAction(id, tool, stage, build, result, externalTrigger)
        )
    }

    /**
     * Rollbacks are recorded only once, with their result; there is no separate started event.
     */
    private fun logRollbackTool(tool: String, fromBuild: String, toBuild: String, result: String) {
        statisticsManager.logger.logVararg(Fus.Counters.ToolAction.rollback, LogRollbackToolAction(tool, result, fromBuild, toBuild))
    }

    /**
     * Shared by openProject and getActivateApplicationByURL to find a tool that should take over
     * for a given type.
     */
    companion object {
        /**
         * Returns the entries whose activation lists the given application type
         * (case-insensitive) among the types it dominates.
         */
        fun findDominatingActivationItem(items: List<ApplicationManagerModelLocalEntry>,
                                         applicationType: String): List<ApplicationManagerModelLocalEntry> {
            // Entries without an activation or a dominates list never match. The input order is
            // kept, so callers taking the first element get the earliest match.
            return items.filter { localItem ->
                localItem.localItem.feedItem.activation?.dominates?.any { entry ->
                    applicationType.equals(entry, ignoreCase = true)
                } ?: false
            }
        }
    }
}
