/*
 * Keeps the app's own update state in step with the remote feed and carries out a self-update when
 * asked. Each feed emission replaces myDecision through localFilter.compute(), publishes a changed
 * model on status, and starts an automatic update if that setting is on. Manual updates, automatic
 * updates and feed items all pass through updateToItem. It waits for pending actions and holds
 * their lock while install places the build in a local "self" channel, launches it and lets the
 * current process exit. myDecision and myIsLocked are shared state that currentStatus merges into
 * the published UpdateInfo.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.manager.SnackbarManager
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class UpdateManagerImpl : UpdateManager, RemoteFeedItemInstallHandler {
  /**
   * True only while updateToItem holds the pending-actions lock; it is published as updateRunning.
   */
  private val myIsLocked = AtomicBoolean(false)
  /**
   * Starts with nextUpdate null, so hasUpdate() is false until the first feed has been processed.
   */
  private var myDecision: UpdateManagerDecision = UpdateManagerDecision(false, null, UpdateInfo())

  private val state = MutableStateFlow(UpdateInfo())
  override val status: StateFlow<UpdateInfo> = state.asStateFlow()

  val remote: RemoteApplicationsAccess
  internal val locals: LocalApplications
  private val localsFeed: LocalApplicationsFeed
  internal val progressManager: ProgressManager
  private val notifications: Notifications
  private val settingsManager: SettingsManager
  private val statisticsManager: StatisticsManagerImpl
  private val capabilities: Capabilities
  private val localFilter: UpdateManagerLocalApplicationsFilter
  private val uiGlobalState: UIGlobalState
  private val pendingActions: ApplicationPendingActions
  private val snackbarManager: SnackbarManager
  private val commandLine: CommandLine
  private val storageManager: StorageManagerImpl


  /**
   * The default SupervisorJob keeps one failed child coroutine from cancelling the others.
   */
  override val coroutineContext: CoroutineContext


  constructor(
    remote: RemoteApplicationsAccess,
    locals: LocalApplications,
    localsFeed: LocalApplicationsFeed,
    notifications: Notifications,
    progressManager: ProgressManager,
    pendingActions: ApplicationPendingActions,
    settingsManager: SettingsManager,
    capabilities: Capabilities,
    statisticsManager: StatisticsManagerImpl,
    localFilter: UpdateManagerLocalApplicationsFilter,
    uiGlobalState: UIGlobalState,
    snackbarManager: SnackbarManager,
    commandLine: CommandLine,
    storageManager: StorageManagerImpl,
    coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
  ) {
    this.remote = remote
    this.locals = locals
    this.localsFeed = localsFeed
    this.notifications = notifications
    this.progressManager = progressManager
    this.pendingActions = pendingActions
    this.settingsManager = settingsManager
    this.statisticsManager = statisticsManager
    this.capabilities = capabilities
    this.localFilter = localFilter
    this.uiGlobalState = uiGlobalState
    this.snackbarManager = snackbarManager
    this.commandLine = commandLine
    this.storageManager = storageManager
    this.coroutineContext = coroutineContext

    uiGlobalState.launch {
      // collectLatest cancels the block still running for an older feed as soon as a newer one
      // arrives.
      remote.remoteFeed.collectLatest {
        // The decision is replaced on every feed; update() and hasUpdate() read it, not the
        // emitted state.
        checkUpdateStatus()
        // The setting is read at each feed emission, so switching it on starts nothing until the
        // next feed.
        if (settingsManager.settings.value.update.installAutomatically) {
          Logger.info("Decide is auto update")
          if (!hasUpdate()) {
            Logger.info("Won't do auto update. No new version")
            return@collectLatest
          }

          // Passing true stops the "Update not found" message from being shown.
          update(true)
        }
      }
    }

    settingsManager.launch {
      settingsManager.settings.collect(SelfSettingsCollector(this@UpdateManagerImpl))
    }

    locals.launch {
      // Builds of the app itself that an earlier self-update left behind are removed once the
      // first local scan is done.
      locals.awaitInitialDetection()
      removeSelfFeedItems(this@UpdateManagerImpl, locals.localItems.value)
    }
  }

  override suspend fun update(automaticUpdate: Boolean) {
    if (!hasUpdate()) {
      return
    }

    // myDecision is read a second time here, after hasUpdate(), and the null check applies to this
    // second read.
    val pbuild = myDecision.nextUpdate
    if (pbuild == null) {
      Logger.debug("Failed to find RemoteFeedItem for update")
      if (!automaticUpdate) {
        notifications.showErrorMessage(i18n.tr("Update not found"))
      }

      return
    }

    updateToItem(pbuild, automaticUpdate)
  }

  private fun currentStatus(): UpdateInfo {
    // Combines the filter's model with the lock flag, so the same model is published with
    // updateRunning true during an install and false afterwards.
    return myDecision.model.copy(updateRunning = myIsLocked.get())
  }

  override fun hasUpdate(): Boolean {
    return myDecision.nextUpdate != null
  }

  override fun isSupportedFeedjetItem(item: RemoteFeedItem): Boolean {
    return isSelf(item.applicationType)
  }

  override suspend fun installFeedjetItem(feedItem: RemoteFeedItem) {
    // Feed items count as manual, so an install failure shows an error message.
    updateToItem(feedItem, false)
  }

  private suspend fun install(item: RemoteFeedItem, automaticUpdate: Boolean) {
    val progress = progressManager.createProgress(
      i18n.tr("Installing…"),
      ActionProgress.ProgressType.INDETERMINATE
    )

    // The update always goes into the fixed "Toolbox"/"self" channel directory, whatever the
    // item's own channel is.
    val channelDir: File = localsFeed.getChannelDir("Toolbox", "self")
    val channel = LocalChannel(false, channelDir, "Toolbox", "self", true)
    logUpdateSelf("started", progress.id, item.build, isAutoUpdate = automaticUpdate)

    try {
      try {
        val result = locals.install(InstallItem(channel, item, null), channel, progress, listOf())

        onUpdateInstalled(result.first, automaticUpdate)
      }
      catch (t: Throwable) {
        Logger.error(t, "Failed to install update. ${item.version}. ")

        // A cancelled progress is recorded as "cancelled" with no error notification, and any
        // other failure is recorded as "failed".
        if (progress.state.value.isCanceled) {
          logUpdateSelf("finished", progress.id, item.build, "cancelled", automaticUpdate)
        } else {
          logUpdateSelf("finished", progress.id, item.build, "failed", automaticUpdate)
          notifications.showErrorMessage(i18n.tr("Unknown error"))
        }
      }
    }
    finally {
      // The progress is closed on both success and failure.
      progress.close()
    }
  }

  private suspend fun updateToItem(item: RemoteFeedItem, automaticUpdate: Boolean) {
    // Only items whose application type is exactly "Toolbox" are accepted.
    if (!isSelf(item.applicationType)) {
      notifications.showErrorMessage(i18n.tr("Update failed: Incompatible application type"))
      return
    }

    Logger.info("Scheduled update to $item")

    // No other application action can run while the install is in progress.
    pendingActions.waitNoPendingActionsAndLockAll {
      Logger.info("Completed wait for pending actions. Executing update")

      try {
        // The flag is set before the emit so that listeners see updateRunning true. It is cleared
        // on both the failure path and the normal path.
        myIsLocked.set(true)
        state.emit(currentStatus())
        install(item, automaticUpdate)
      }
      catch (e: Throwable) {
        myIsLocked.set(false)
        state.emit(currentStatus())
        throw e
      }

      myIsLocked.set(false)
      state.emit(currentStatus())
    }
  }

  private suspend fun onUpdateInstalled(localItem: LocalFeedItem, automaticUpdate: Boolean) {
    Logger.debug("Upgrade: starting installed build")
    val runTask = locals.run(localItem)
    // For example, with pid 4321 the new build gets "--install --wait-for-pid 4321". It can also
    // get "--install-target <dir>" on macOS, "--debug", and "--minimize" when no window is shown.
    val arguments: MutableList<String> = mutableListOf("--install", "--wait-for-pid", this.pid.toString())


    if (OS.isMac) {
      val path = StandardPaths.applicationDir
      Logger.info("Downloaded fresh update to $path")
      arguments.add("--install-target")
      arguments.add(path.canonicalPath)
    }

    if (commandLine.isDebug()) {
      arguments.add("--debug")
    }

    if (!uiGlobalState.isWindowShown) {
      arguments.add("--minimize")
    }

    try {
      runTask.start(arguments)
      if (uiGlobalState.isWindowShown) {
        uiGlobalState.hideAndDisposeWindow()

        // Waits one second after disposing the window before the process exits.
        delay(1000)
      }


      exitGracefully(statisticsManager, "The updated app is starting, closing the current process")
    }
    catch (t: Throwable) {
      // If the new build can't be started, the current process keeps running and an error is
      // shown.
      Logger.info(t, "Failed to prepare update ${t.message}")
      notifications.showErrorMessage(i18n.tr("Unknown error"))
    }
  }

  private val pid: Long
    get() = ProcessHandle.current().pid()

  internal suspend fun checkUpdateStatus() {
    val previousModel = myDecision.model
    // The decision is always replaced, but status is emitted only when the model differs by
    // equality. A repeated identical feed therefore emits nothing, even if nextUpdate changed.
    myDecision = localFilter.compute()
    if (previousModel != myDecision.model) {

      val newStatus = currentStatus()
      reportOfIncompatibilities(newStatus)

      state.emit(newStatus)
    }
  }

  private suspend fun reportOfIncompatibilities(status: UpdateInfo) {
    if (status.compatibilityIssues.isEmpty()) {
      return
    }


    Logger.info("Self update is available, but incompatible: ${status.compatibilityIssues.joinToString()}")
    // The snackbar is skipped for a version that the user already acknowledged. The version is
    // stored only when the primary action is chosen, so a dismissed snackbar can show again.
    if (storageManager.storage.value.compatibilityIssuesVersion == status.latestVersion) {
      return
    }

    // latestVersion must be non-null whenever there are compatibility issues, or the !! throws.
    val info = SnackbarInfo.incompatibleUpdate(status.latestVersion!!, status.compatibilityIssues)
    val result = snackbarManager.showSnackbar(info)
    if (result == SnackbarResult.PrimaryAction) {
      storageManager.storage.update { it.copy(compatibilityIssuesVersion = status.latestVersion) }
    }
  }

  /**
   * stage is "started" or "finished", and result is null at start, then "cancelled" or "failed".
   */
  private fun logUpdateSelf(stage: String, id: Int, build: String, result: String? = null, isAutoUpdate: Boolean = false) {
    statisticsManager.logger.logVararg(Fus.Counters.ToolAction.update, LogUpdateSelfAction(id, stage, isAutoUpdate, build, result))
  }

  companion object {
    fun isSelf(applicationType: String): Boolean {
      // The comparison is exact and case-sensitive.
      return applicationType == "Toolbox"
    }
  }
}
