package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.datamodel.ToolOpenItem
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.manager.DownloadManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.projects.ProjectManagerImpl
import com.jetbrains.toolbox.util.onChange
import java.time.Instant
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Mutex
import org.tinylog.kotlin.Logger

/**
 * The default context pairs a SupervisorJob with Dispatchers.IO, so one failing child coroutine
 * does not cancel the manager's other collectors.
 */
public class ApplicationManagerImpl(
    private val locals: LocalApplications,
    private val remotes: RemoteApplicationsAccess,
    private val projectManager: ProjectManagerImpl,
    private val historyHolder: LocalApplicationsHistoryHolder,
    private val modelHolder: ApplicationManagerModelHolderImpl,
    private val notifications: Notifications,
    private val progressManager: ProgressManager,
    private val pending: ApplicationPendingActions,
    private val settings: ChannelSettingsManager,
    private val settingsManager: SettingsManagerImpl,
    private val storageManager: StorageManagerImpl,
    private val downloadManager: DownloadManager,
    private val osLinks: OSLinks,
    private val activationHandlers: List<ApplicationHandler>,
    private val localApplicationsActiveHandler: LocalApplicationsActiveHandler,
    private val settingsModelSectionProviders: List<SettingsModelSectionProvider>,
    private val statisticsManager: StatisticsManagerImpl,
    private val snackbarManager: SnackbarManager,
    backgroundTaskScheduler: BackgroundTaskScheduler,
    private val accountManager: AccountManager,
    private val applicationRefresher: ApplicationsRefresher,
    private val uiGlobalState: UIGlobalState,
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO + loggingCoroutineExceptionHandler,
) : ApplicationManager, ProtocolHandler, RemoteFeedItemInstallHandler {

    override val checkingForUpdates: StateFlow<CheckingForUpdatesStatus> = applicationRefresher.checkingForUpdates

    private val _state = MutableStateFlow(ModelJson())

    override val state: StateFlow<ModelJson> = _state.asStateFlow()

    init {
        launch {
            // collectLatest restarts this block on each new model, so a stale status publish or
            // statistics send is cancelled once a newer model arrives.
            modelHolder.model.collectLatest {
                coroutineScope {
                    // supervisorScope keeps a failure in one child from cancelling its sibling, so
                    // a failed statistics send still leaves the state update in place.
                    supervisorScope {
                        launch {
                            _state.value = getApplicationStatuses()
                        }

                        launch {
                            val currentModel = getApplicationStatuses()

                            // Sync statistics are skipped while any feed is updating or any
                            // pending action exists, so they only describe a settled model.
                            if (currentModel.feeds.any { it.isUpdating } || pending.pendingProgress.value.actions.isNotEmpty()) return@launch

                            val localSubitems = currentModel.localApplications.getItemsRecursively<ItemJSON.LocalItemJSON>()
                            localSubitems.performanceBundleJsonSend(ApplicationActionType.APP_SYNC_ON_START)

                            currentModel.remoteApplications.performanceBundleJsonSend(ApplicationActionType.APP_SYNC_ON_START)
                        }
                    }
                }
            }
        }

        launch {
            merge(
                modelHolder.model,
                pending.pendingProgress
            ).collectLatest {
                coroutineScope {
                    launch {
                        // A failed reinstall triggers a recheck of local items against the model;
                        // this runs alongside the state refresh rather than before it.
                        if (pending.anyFailed(ApplicationActionType.REINSTALL)) {
                            checkLocalItemsFromModel()
                        }
                    }

                    supervisorScope {
                        launch {
                            _state.value = getApplicationStatuses()
                        }
                    }
                }
            }
        }

        backgroundTaskScheduler.schedule {
            Logger.info("Feeds refresh called from Timer")

            // Feed refresh is skipped on a restricted connection, but purging old versions and
            // cleaning the download directory still run on every tick.
            if (Win32Integration.isUnrestrictedConnection) {
                scheduleApplicationsListRefresh(ModelUpdateReason.SCHEDULED_UPDATE)
            } else {
                Logger.info("The connection is not unrestricted, skipping feed refresh")
            }
            purgeOldVersions(true)
            downloadManager.cleanupDownloadDirectory(false)
        }

        // This collector runs under its own SupervisorJob, detached from the manager's job, so
        // cancelling the manager's context does not reach it through the parent.
        launch(SupervisorJob() + Dispatchers.IO) {
            // debounce(1000L) passes only an auth event that is followed by at least one second of
            // quiet, so a rapid login and logout produce a single refresh for the last event.
            accountManager.authEvent.debounce(1000L).collectLatest { value ->
                coroutineScope {
                    try {
                        when (value) {
                            AuthEvent.USER_LOGGED_IN -> scheduleApplicationsListRefresh(ModelUpdateReason.USER_LOGIN)
                            AuthEvent.USER_LOGGED_OUT -> scheduleApplicationsListRefresh(ModelUpdateReason.USER_LOGOUT)
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        Logger.error(e, "Handling auth event \"$value\" failed")
                    }
                }
            }
        }

        launch {
            settingsManager.settings.onChange { _, _ ->
            }
        }
    }

    private val criticalGapMs = 1000L
    private var suspiciousCalls = 0
    private var lastActivatedAt: Instant = Instant.EPOCH
    private var timeToNextActivationMs = 0L
    private var myReorderLock = Mutex()

    override suspend fun scheduleApplicationsListRefresh(reason: ModelUpdateReason) {
        applicationRefresher.scheduleApplicationsListRefresh(reason)
    }

    /**
     * State is always rebuilt from the current model value together with pending actions, never
     * from the model emission that triggered the rebuild.
     */
    private fun getApplicationStatuses(): ModelJson {
        return modelHolder.model.value.toJSON(pending)
    }

    public fun getUpdatesCount(): Int {
        return modelHolder.model.value.getDefaultUpdatesCount()
    }

    /**
     * Both lookups report a missing entry or item through a logged error plus a user notification
     * and return without throwing.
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
        val item = local.findActivateItem(subitem)
        if (item == null) {
            Logger.error("LocalItem not found for LocalEntry $local")
            notifications.showErrorMessage(i18n.tr("Application not found"))
            return
        }
        Logger.info("Action: Start ${item}")

        val runAppAction = locals.run(item)
        // A start failure is logged and shown to the user instead of being rethrown, so the caller
        // never sees the exception.
        try {
            runAppAction.startActivateFrame()
            Logger.info("Application started: $item")
        } catch (t: Throwable) {
            Logger.warn(t, "Application failed to start: $item Error: ${t.message}")
            notifications.showErrorMessage(i18n.tr("Cannot start {{appName}}", "appName" to item.feedItem.presentableFullNameAndVersion))
        }
    }

    /**
     * Only items of type T are sent, each one wrapped in its own performance bundle that carries
     * the single action type.
     */
    private suspend inline fun <reified T : ItemJSON> Collection<ItemJSON>.performanceBundleJsonSend(actionType: ApplicationActionType) {
        this.filterIsInstance<T>()
            .map { statisticsManager.createPerformanceBundleJson(listOf(actionType), it) }
            .forEach { statisticsManager.sendPerformance(it) }
    }

}
