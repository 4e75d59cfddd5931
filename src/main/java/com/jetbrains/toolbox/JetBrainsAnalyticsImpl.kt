/*
 * Collects feature-usage events, validates them, appends them to a local file as JSON lines, and
 * periodically uploads the file's contents as one report. Events logged through the logger go into
 * a bounded channel. A consumer coroutine writes each event under a mutex that also guards
 * enabling, flushing, reading and resetting the file, and every method ending in Unsafe is called
 * only while that mutex is locked. A second coroutine wakes every five minutes to add periodic
 * state, performance and baseline events, and sends once the configured period has passed. Before
 * each send attempt, a downloaded XML configuration supplies the upload URL, the share of devices
 * allowed to send, and a newer validation whitelist.
 */
package com.jetbrains.toolbox

import com.intellij.internal.statistic.eventLog.EventLogBuild
import com.intellij.internal.statistic.eventLog.validator.SensitiveDataValidator
import com.intellij.internal.statistic.eventLog.validator.SimpleValidationRuleStorage
import com.intellij.internal.statistic.eventLog.validator.ValidationRuleStorage
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogWriter
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusRecord
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusReport
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusReportSerializer
import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors
import com.jetbrains.fus.reporting.model.userIdToBucket
import com.jetbrains.fus.reporting.schema.EventLogGroup
import com.jetbrains.toolbox.ActionProgress.ProgressType
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.accounts.space
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationQuality
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.DataloreServiceInstance
import com.jetbrains.toolbox.datamodel.ProxyType
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.SpaceServiceInstance
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.jsonxPrettyPrinted
import com.jetbrains.toolbox.datamodel.project.ProjectsModel
import com.jetbrains.toolbox.datamodel.project.RemoteProject
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.fus.FusEnums.State
import com.jetbrains.toolbox.fus.FusEnums.ToolSettingsField
import com.jetbrains.toolbox.fus.FusEnums.ToolboxSettingsField
import com.jetbrains.toolbox.fus.FusEnums.Uptime
import com.jetbrains.toolbox.manager.DownloadManager
import com.jetbrains.toolbox.manager.ServiceManager
import java.io.BufferedWriter
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.time.Duration
import java.time.Instant
import java.util.Arrays
import java.util.UUID
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.coroutines.CoroutineContext
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * Implements the analytics interface as its own coroutine scope, so its two background loops and
 * its file I/O run on the supplied context, which by default is a supervisor job on the IO
 * dispatcher.
 */
class JetBrainsAnalyticsImpl(
  private val deviceId: String,
  override val logFilePath: String,
  sentEventsFile: String,
  private val progressManager: ProgressManager,
  val settingsManager: SettingsManager,
  private val downloadManager: DownloadManager,
  private val storageManager: StorageManagerImpl,
  private val performanceMetrics: PerformanceMetrics?,
  private val keychain: Keychain,
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO,
) : JetBrainsAnalytics, CoroutineScope {
  companion object {
    /**
     * A UUID string is 36 characters long, so taking characters 24 to 36 keeps its last 12 hex
     * digits as a short id that is shared by every instance in the process.
     */
    private val sessionId = UUID.randomUUID().toString().substring(24, 36)
    /**
     * Matches only the OS version state event, by both its group id and its event id, so the
     * consumer loop can rescue that one event when validation rejects it.
     */
    private fun isOSVersion(logEvent: LogEvent): Boolean {
      return logEvent.group.id == Fus.States.OS.group.id && logEvent.event.id == Fus.States.OS.version.eventId
    }

    /**
     * Copies the event's data map rather than mutating it, replacing the OS name with a generic
     * value and blanking the version; all other fields are kept.
     */
    private fun fixOSVersion(logEvent: LogEvent): LogEvent {
      val data = logEvent.event.data.toMutableMap()

      data["os"] = "Linux/other"
      data["os_version"] = ""
      return logEvent.copy(event = logEvent.event.copy(data = data))
    }
  }

  /**
   * Receives a pretty-printed copy of the last report that was sent or discarded, overwritten each
   * time.
   */
  private val sentEvents = File(sentEventsFile)
  /**
   * Only enableUnsafe changes this; writers check it under the mutex so nothing is written while
   * disabled.
   */
  override var enabled = false
    private set
  /**
   * Stays null until the first enable opens the log file.
   */
  private var eventLogFileWriter: BufferedWriter? = null
  /**
   * Upload endpoint taken from the downloaded configuration; it stays empty until that
   * configuration is processed.
   */
  private var url: String = ""
  /**
   * Once true, it is never reset, so a later failed configuration refresh does not block sending.
   */
  private var fusAssistantProcessed = false
  private var actualSendingPermitted = false

  /**
   * Every timestamp starts at EPOCH so each throttled dump runs on its first check.
   */
  private var myHeartbeatDumpedAt = Instant.EPOCH

  private var myStateDumpedAt = Instant.EPOCH

  private var myUserStateDumpedAt = Instant.EPOCH

  private var myServiceStateDumpedAt = Instant.EPOCH

  private var myToolsStatesDumpedAt = Instant.EPOCH
  /**
   * Application directory paths already logged in the current 24-hour window, so tools added
   * between full dumps are still logged once.
   */
  private var myToolsDumped: MutableSet<String> = mutableSetOf()

  private var myProjectsStatesDumpedAt = Instant.EPOCH

  private var myPerformanceDumpedToLogAt = Instant.EPOCH

  private var myBaselineDumpedAt = Instant.EPOCH

  private var myLastSendAt = Instant.EPOCH

  private val myStartTime = Instant.now()

  /**
   * Created locked; the first background coroutine unlocks it only after the initial enabled state
   * is applied.
   */
  private val eventLogFileMutex = Mutex(true)
  /**
   * Must stay declared above validationRuleStorage: initializers run in declaration order, so a
   * later default would overwrite the hash recorded there.
   */
  private var lastProcessedWhitelistHash = 0

  /**
   * With 1000 events pending, trySend in logWriter fails and the new event is not written.
   */
  private val logEventChannel = Channel<LogEvent>(1000)

  /**
   * The block yields true only when the configuration was downloaded and processed; any exception
   * is logged and counts as false.
   */
  private val updateFusAssistant = RepeatAfterPeriod(Duration.ofDays(1)) {
    try {
      downloadFUSAssistant()?.let { processFUSAssistant(it) } ?: false
    }
    catch (e: Exception) {
      Logger.warn(e)
      false
    }
  }

  /**
   * Also declared before validationRuleStorage, whose initializer calls parseMetadata and needs
   * this already set.
   */
  private val json = Json(jsonx) { ignoreUnknownKeys = true }
  private val jsonPrettyPrinted = Json(jsonxPrettyPrinted) { ignoreUnknownKeys = true }

  // validation rules, initially taken from the embedded whitelist
  private val validationRuleStorage: SimpleValidationRuleStorage<EventLogBuild> = run {
    // Hashes the embedded whitelist bytes so that a later download with the same bytes can skip
    // re-parsing.
    val initialMetadata =
      this::class.java.getResourceAsStream("/fus-whitelist.json")!!.use {
        it.readAllBytes().let { result ->
          lastProcessedWhitelistHash = Arrays.hashCode(result)
          parseMetadata(result.decodeToString())
        }
      }
    SimpleValidationRuleStorage(initialMetadata, { s -> EventLogBuild.fromString(s) })
  }

  private val validator: SensitiveDataValidator<ValidationRuleStorage<EventLogBuild>> =
    SensitiveDataValidator(validationRuleStorage)

  /**
   * Every event logged through logger ends up here and is queued rather than written directly,
   * keeping callers free of file I/O and the mutex.
   */
  private val logWriter = object : FeatureUsageLogWriter {
    override fun writeEvent(event: LogEvent) {
      logEventChannel.trySend(event)
    }
  }

  /**
   * Events are stamped with the session id, build version and the bucket derived from deviceId,
   * then handed to logWriter.
   */
  override val logger = FeatureUsageLogger(
    1,
    sessionId,
    Build.version,
    userIdToBucket(deviceId),
    logWriter,
  )

  init {
    launch {
      enableUnsafe(settingsManager.settings.value.statistics.enabled)

      // the mutex is created locked, so events are written only after the initial enabled state is applied
      eventLogFileMutex.unlock()

      // The first dump waits five seconds after start, then runs each cycle in this order: states,
      // performance, baseline, send, a five-minute wait, then a heartbeat.
      delay(Duration.ofSeconds(5).toMillis())

      while (true) {
        addStates()
        addPerformance()
        addBaselineMetrics()
        backgroundSend()
        delay(Duration.ofMinutes(5).toMillis())
        heartbeat()
      }
    }

    launch {
      for (event in logEventChannel) {
        // Validation runs only when the internal validateStats setting is on; otherwise every
        // event is written as is.
        val validatedEvent =
          if (settingsManager.settings.value.internal.validateStats) validator.validateEvent(event) else event

        if (validatedEvent != null) {
          // While the mutex is still locked from construction, this waits, so early events stay
          // queued until the initial enabled state is known.
          eventLogFileMutex.withLock {
            if (enabled) {
              eventLogFileWriter?.write(json.encodeToString(LogEvent.serializer(), validatedEvent))
              eventLogFileWriter?.newLine()
            }
          }
        }
        else {
          Logger.debug("Anonymizing Linux version")
          // A rejected OS version event is written with its OS fields replaced; any other rejected
          // event is dropped with a warning.
          if (isOSVersion(event)) {
            eventLogFileMutex.withLock {
              if (enabled) {
                eventLogFileWriter?.write(json.encodeToString(LogEvent.serializer(), fixOSVersion(event)))
                eventLogFileWriter?.newLine()
              }
            }
          }
          else {
            Logger.warn("Validation failed for event ${json.encodeToString(LogEvent.serializer(), event)}")
          }
        }
      }
    }
  }

  private suspend fun backgroundSend() {
    // statisticsPeriod is in milliseconds; for example, with 3,600,000 a send happens at most once
    // an hour after the previous attempt.
    if (Instant.now().isAfter(myLastSendAt.plusMillis(settingsManager.settings.value.internal.statisticsPeriod))) {
      flushReadSendAndReset()
    }
  }

  override suspend fun forceSend() {
    // A forced send first adds a fresh CPU and memory sample so the report includes current
    // values.
    addPerformance()
    flushReadSendAndReset()
  }

  private suspend fun flushReadSendAndReset() {
    updateFusAssistant.performIfNecessary()

    if (!fusAssistantProcessed) {
      Logger.warn("FUS assistant not processed, can't send feature usage statistics")
      // Setting the time here makes the background loop wait a full period before trying again.
      myLastSendAt = Instant.now()
      return
    }

    // make sure that no one tries to log events anymore
    eventLogFileMutex.withLock {
      // Buffered lines must reach the disk before the file is read back, or the latest events
      // would be missing from the report.
      flushEventLogFileUnsafe()

      if (enabled) {
        // With no events on disk this leaves the lock without resetting, so the open file keeps
        // collecting.
        val metrics = readMetricsFromFileUnsafe() ?: return@withLock
        if (actualSendingPermitted) {
          sendMetricsAndResetLogFileUnsafe(metrics)
        }
        else {
          // do not actually do anything since sending is not permitted but do the same local notification and
          // clean up as with a successful send
          reportSendingEventsUnsafe(metrics, true)
          resetLogFileUnsafe()
          myLastSendAt = Instant.now()
        }
      }
      else {
        // When disabled, the reset only closes the writer and no new file is opened.
        resetLogFileUnsafe()
      }
    }
  }

  override suspend fun flushEventLogFile() {
    eventLogFileMutex.withLock {
      flushEventLogFileUnsafe()
    }
  }

  /**
   * Switches to this scope's context so the blocking flush runs on its dispatcher.
   */
  private suspend fun flushEventLogFileUnsafe() = withContext(coroutineContext) {
    if (enabled) {
      eventLogFileWriter?.flush()
    }
  }

  override suspend fun enable(enabled: Boolean) {
    eventLogFileMutex.withLock {
      enableUnsafe(enabled)
    }
  }

  private suspend fun enableUnsafe(enabled: Boolean) {
    // Repeating the current value does nothing, so the file is not truncated again.
    if (this.enabled == enabled) {
      return
    }
    this.enabled = enabled
    // Closes any open writer and, when enabling, opens a new empty file; events that were not sent
    // are lost.
    resetLogFileUnsafe()
    if (enabled) {
      // Baseline events still obey their 24-hour throttle, so re-enabling within a day adds none.
      addBaselineMetrics()
    }
  }

  private fun heartbeat() {
    // 300,000 ms is five minutes, matching the loop delay, so a heartbeat is logged about once per
    // cycle.
    if (Instant.now() >= myHeartbeatDumpedAt.plusMillis(300000L)) {
      performanceMetrics?.updatePerformanceData()

      logger.log(Fus.Counters.Performance.heartbeat)

      myHeartbeatDumpedAt = Instant.now()
    }
  }

  override fun addSettingsStates(newSettings: SelfSettings, oldSettings: SelfSettings, forced: Boolean) {
    // Each setting is logged when forced or when its value differs between the old and new
    // settings.
    if (forced || oldSettings.update.installAutomatically != newSettings.update.installAutomatically) {
      addToolboxSettingsState(
        ToolboxSettingsField.AUTOUPDATE_TOOLBOX,
        newSettings.update.installAutomatically
      )
    }

    if (forced || oldSettings.tools.updateAllAutomatically != newSettings.tools.updateAllAutomatically) {
      addToolboxSettingsState(
        ToolboxSettingsField.AUTOUPDATE_ALL_TOOLS,
        newSettings.tools.updateAllAutomatically
      )
    }

    // Only whether a hotkey is set is logged, never the key itself.
    if (forced || oldSettings.ui.hotkey != newSettings.ui.hotkey) {
      addToolboxSettingsState(
        ToolboxSettingsField.GLOBAL_HOTKEY,
        newSettings.ui.hotkey.isNotEmpty()
      )
    }

    if (forced || newSettings.channelHistory != oldSettings.channelHistory) {
      // Rollback counts as on when more than one channel history entry is kept; for example, 2
      // gives true and 1 gives false.
      addToolboxSettingsState(
        ToolboxSettingsField.ROLLBACK, newSettings.channelHistory > 1)
    }

    if (forced || oldSettings.autostart != newSettings.autostart) {
      addToolboxSettingsState(
        ToolboxSettingsField.AUTORUN,
        newSettings.autostart
      )
    }

    if (forced || oldSettings.shellScripts.enabled != newSettings.shellScripts.enabled) {
      addToolboxSettingsState(
        ToolboxSettingsField.SHELL_SCRIPTS,
        newSettings.shellScripts.enabled
      )
    }

    val installDirectory = newSettings.getApplicationInstallDirectory()
    if (forced || oldSettings.getApplicationInstallDirectory() != installDirectory) {
      // True only for a non-empty directory other than the standard local data location.
      addToolboxSettingsState(
        ToolboxSettingsField.CUSTOM_LOCATION,
        installDirectory.isNotEmpty() && installDirectory != StandardPaths.appLocalDataLocation
      )
    }

    if (forced || oldSettings.ui.theme != newSettings.ui.theme) {
      logger.log(Fus.States.Settings.theme, newSettings.ui.theme)
    }

    if (forced ||
      oldSettings.ui.language != newSettings.ui.language ||
      oldSettings.tools.localizeTools != newSettings.tools.localizeTools
    ) {
      logger.log(Fus.States.Settings.language, newSettings.ui.language.toString(), newSettings.tools.localizeTools)
    }

    if (forced) {
      // Forced dumps always log a proxy value, DISABLED when the proxy is off.
      logger.log(Fus.States.Settings.proxy, if (newSettings.proxy.enabled) newSettings.proxy.type else ProxyType.DISABLED)
    }
    else {
      // Turning the proxy off logs DISABLED; turning it on or changing its type logs the new type;
      // anything else logs nothing.
      val newProxyType = if (oldSettings.proxy.enabled != newSettings.proxy.enabled && !newSettings.proxy.enabled) {
        ProxyType.DISABLED
      }
      else if (
        (oldSettings.proxy.enabled != newSettings.proxy.enabled && newSettings.proxy.enabled) ||
        oldSettings.proxy.type != newSettings.proxy.type
      ) {
        newSettings.proxy.type
      }
      else {
        null
      }

      newProxyType?.let { logger.log(Fus.States.Settings.proxy, it) }
    }
  }

  override fun addServiceState(serviceManager: ServiceManager) {
    // Counts each of the two service instance kinds and logs both at most once every 24 hours.
    if (isTimeToDump(myServiceStateDumpedAt)) {
      val serviceInstances = serviceManager.serviceInstances.value
      val datalore = serviceInstances.count { it is DataloreServiceInstance }
      val space = serviceInstances.count { it is SpaceServiceInstance }
      logger.log(Fus.States.Common.services, datalore, space)
      myServiceStateDumpedAt = Instant.now()
    }
  }

  override fun addToolsStatuses(localEntries: List<ApplicationManagerModelLocalEntry>) {
    val toolsSent = isTimeToDump(myToolsStatesDumpedAt)

    // Full dumps need 24 hours elapsed and at least one tool; in between, addToolsStates still
    // logs newly seen tools.
    val enabled = toolsSent && localEntries.isNotEmpty()
    addToolsStates(localEntries, enabled)

    addToolsCountStates(localEntries, enabled)

    // The timestamp advances only after a full dump, so an empty list keeps retrying on every
    // call.
    if (enabled) {
      myToolsStatesDumpedAt = Instant.now()
    }
  }

  override fun addProjectsStatuses(projectsModel: ProjectsModel) {
    val projects = projectsModel.all()
    val projectsSent = isTimeToDump(myProjectsStatesDumpedAt)

    // As with tools, nothing is logged for an empty model, and the timestamp only moves after a
    // real dump.
    val enabled = projectsSent && projects.isNotEmpty()

    if (enabled) {
      val localProjects = projectsModel.localProjects
      val remoteProjects = projectsModel.remoteProjects
      logger.logVararg(Fus.States.Common.localProjectCount, LocalProjectCountFields(localProjects, this))
      logger.logVararg(Fus.States.Common.remoteProjectCount, remoteProjectCountFields(remoteProjects))
      myProjectsStatesDumpedAt = Instant.now()
    }
  }

  override fun logPerformance(cpuOnly: Boolean, onQuit: Boolean) {
    try {
      // Performance data is sampled on every call, but written to the log at most once per 60,000
      // ms (one minute) or on quit.
      performanceMetrics?.updatePerformanceData(cpuOnly)

      if (Instant.now().isAfter(myPerformanceDumpedToLogAt.plusMillis(60000L)) || onQuit) {
        myPerformanceDumpedToLogAt = Instant.now()

        performanceMetrics?.logMetrics()

        if (onQuit) {
          val uptime = Duration.between(myStartTime, Instant.now())
          val type = Uptime.of(uptime)
          // Uses whole days plus the hour, minute and second parts; for example, 26 h 3 min 4 s
          // prints as "1 d 2 h 3 min 4 sec".
          val duration = (uptime.toDays().toString() + " d " + uptime.toHoursPart() + " h "
            + uptime.toMinutesPart() + " min " + uptime.toSecondsPart() + " sec")
          Logger.info("Toolbox App uptime was $type ($duration)")
          logger.log(Fus.Counters.Performance.uptime, type)

          addPerformance()
        }
      }
    }
    catch (t: Throwable) {
      // Any failure is logged and swallowed so that quitting is never interrupted.
      Logger.info(t, "Failed to log performance metrics")
    }
  }

  private fun addStates() {
    if (isTimeToDump(myStateDumpedAt)) {
      // Comparing against default settings with forced set to true logs every settings field once
      // per day.
      addSettingsStates(settingsManager.settings.value, SelfSettings(), true)
      logger.log(Fus.States.UI.tabs, storageManager.storage.value.selectedMainPageTab)
      logger.log(Fus.States.OS.name, OSforStatistics)
      logger.log(Fus.States.OS.version, OSFlavorForStatistics, OSVersionForStatistics)
      logger.log(Fus.States.OS.architecture, OS.cpuArch)
      // The keychain state is logged only when a backend is found.
      keychainBackend(keychain)?.let {
        logger.log(Fus.States.OS.keychain, it)
      }
      myStateDumpedAt = Instant.now()
    }
  }

  override fun addUserStates(accountManager: AccountManager) {
    if (isTimeToDump(myUserStateDumpedAt)) {
      logger.log(
        Fus.States.User.authenticated,
        accountManager.jba.accounts.value.isNotEmpty(),
        accountManager.space.accounts.value.isNotEmpty()
      )
      myUserStateDumpedAt = Instant.now()
    }
  }

  private suspend fun getRawEventsUnsafe(): List<LogEvent> {
    return withContext(Dispatchers.IO) {
      buildList {
        // Blank lines are skipped, and a line that fails to decode is logged and left out, so one
        // bad entry does not lose the rest.
        File(logFilePath).readLines().forEach {
          if (it.isNotEmpty()) {
            try {
              add(json.decodeFromString(LogEvent.serializer(), it))
            }
            catch (t: Throwable) {
              Logger.error(t, "Invalid event log entry encountered: $it ${t.message}")
            }
          }
        }
      }
    }
  }

  private suspend fun resetLogFileUnsafe() {
    withContext(coroutineContext) {
      // The writer is closed but kept in the field; later writes are still guarded by enabled.
      eventLogFileWriter?.close()
      if (enabled) {
        initLogFileUnsafe()
      }
    }
  }

  private suspend fun initLogFileUnsafe() {
    withContext(coroutineContext) {
      File(logFilePath).also {
        // Creates missing parent directories; FileOutputStream without append truncates any
        // existing file.
        it.parentFile.mkdirs()
        eventLogFileWriter = BufferedWriter(OutputStreamWriter(FileOutputStream(it), Charsets.UTF_8))
      }
    }
  }

  private fun addToolsStates(localEntries: List<ApplicationManagerModelLocalEntry>, enabled: Boolean) {
    if (enabled) {
      // A full dump forgets earlier paths so that every tool is logged again.
      myToolsDumped.clear()
    }

    var dataLocationChanged = 0
    var nameChanged = 0
    var isEAP = 0
    for (local in localEntries) {
      val path = local.localItem.applicationDir.absolutePath
      // Tools already logged in this window are skipped, and they also stay out of the counters
      // below.
      if (myToolsDumped.contains(path)) {
        continue
      }

      val entry = local.rootItem
      val dataModel = local.settingsModel
      val settings = local.settings ?: ChannelSettings()
      val quality = settings.filter.quality
      val dataLocation = if (dataModel.intellij?.dataLocation.isNullOrEmpty()) {
        "disabled"
      }
      else {
        dataLocationChanged++
        "enabled"
      }
      val name = if (settings.customName.isNullOrEmpty()) {
        "disabled"
      }
      else {
        nameChanged++
        "enabled"
      }
      // Counts tools whose quality filter ranks below Release (order 10000), as judged by
      // isBetterThan.
      if (ApplicationQuality(name = "Release", order = 10000).isBetterThan(quality)) {
        isEAP++
      }
      logger.logVararg(
        Fus.States.Common.installedTools,
        InstalledToolFields(
          entry, settings, dataLocation, name, local, quality, dataModel
        )
      )
      myToolsDumped.add(path)
    }

    // The aggregate counts are logged only on full dumps; for example, 3 tools with one custom
    // name give RENAME_USAGES true with amount 1.
    if (enabled) {
      addToolSettingsState(ToolSettingsField.CUSTOM_SETTINGS_DIRECTORIES, dataLocationChanged > 0, dataLocationChanged)
      addToolSettingsState(ToolSettingsField.RENAME_USAGES, nameChanged > 0, nameChanged)
      addToolSettingsState(ToolSettingsField.EAP_ENABLED, isEAP > 0, isEAP)
    }
  }

  private fun addToolsCountStates(localEntries: List<ApplicationManagerModelLocalEntry>, enabled: Boolean) {
    if (!enabled) {
      return
    }

    val detectedTools = localEntries.filter { it.isDetected }.size
    // Everything not detected counts as managed; for example, 5 entries with 2 detected gives 3
    // managed and 2 detected.
    val managedTools = localEntries.size - detectedTools
    logger.log(Fus.States.Common.toolCount, managedTools, detectedTools)
  }

  private fun addToolboxSettingsState(field: ToolboxSettingsField, state: Boolean) {
    logger.log(Fus.States.Settings.toolbox, field, State.of(state))
  }

  private fun addToolSettingsState(field: ToolSettingsField, state: Boolean, amount: Int?) {
    val fields = toolSettingsFields(field, state, amount)
    logger.logVararg(Fus.States.Settings.tools, fields)
  }

  private fun isTimeToDump(time: Instant): Boolean {
    // 86,400,000 ms is 24 hours; the check is strict, so exactly 24 hours is not yet due.
    return Instant.now().isAfter(time.plusMillis(86400000L))
  }

  private fun addBaselineMetric(group: EventLogGroup) {
    logger.logBaseline(group)
  }

  private suspend fun loadFile(url: String): Pair<DownloadResult, ByteArray> {
    val downloads: DownloadSession = downloadManager.createSession()
    // The progress is hidden and closed right after the download, whether or not it succeeded.
    val actionProgress = progressManager.createProgress("Getting fus-assistant.xml", ProgressType.HIDDEN)
    val result = downloads.getAsync(url, 1024 * 1024L, actionProgress)
    actionProgress.close()

    return result
  }

  private suspend fun downloadFUSAssistant(): Document? {
    val (downloadResult, bs) = loadFile("https://fus-config.example/storage/fus/config/TB/lion-v3-assistant.xml")

    // A failed or unconnected download yields null, so the periodic update reports false.
    if (downloadResult is DownloadResult.Failed || downloadResult is DownloadResult.NotConnected) {
      val error = if (downloadResult is DownloadResult.Failed) downloadResult.error else "Not connected"
      Logger.error("Failed to download fus-assistant.xml: $error")
      return null
    }

    Logger.info("Downloaded fus-assistant.xml")
    val docFactory = DocumentBuilderFactory.newInstance()
    // the document is downloaded, so external entities and DTDs are not resolved
    docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    docFactory.isExpandEntityReferences = false
    val docBuilder = docFactory.newDocumentBuilder()

    return try {
      ByteArrayInputStream(bs).use {
        docBuilder.parse(it)
      }
    }
    catch (t: Throwable) {
      val error = t.message ?: "Unknown error"
      Logger.error(t, "Failed to parse fus-assistant.xml: $error")
      null
    }
  }

  private suspend fun processFUSAssistant(document: Document): Boolean {
    try {
      val services = document.getElementsByTagName("service")
      // Only the first service element is used; without one, processing returns false and nothing
      // changes.
      val toolboxService = (0..<services.length).asSequence().map(services::item).filterIsInstance<Element>().firstOrNull()
                           ?: return false

      url = toolboxService.getAttribute("url")

      // percentage of clients that actually send data
      val percentSendingEnabled = toolboxService.getAttribute("percent-traffic").toInt()

      // Sending also needs a non-empty URL, so a configuration without one still allows processing
      // but no upload.
      actualSendingPermitted = isEnabled(percentSendingEnabled) && url.isNotEmpty()

      // The whitelist is fetched whether sending is permitted or not.
      fetchAndProcessWhitelist(toolboxService.getAttribute("white-list-service") + "TB.json")

      fusAssistantProcessed = true
      return true
    }
    catch (t: Throwable) {
      Logger.error(t, "Failed to process fus-assistant.xml: ${t.message ?: "Unknown error"}")
    }

    return false
  }

  private suspend fun fetchAndProcessWhitelist(url: String) {
    val (result, data) = loadFile(url)
    if (result is DownloadResult.Failed) {
      Logger.error("Failed to load statistics whitelist ${result.error}")
      return
    }

    try {
      data.let {
        // An identical download (same array hash) leaves the validation rules untouched.
        if (lastProcessedWhitelistHash != Arrays.hashCode(it)) {
          lastProcessedWhitelistHash = Arrays.hashCode(it)
          validationRuleStorage.update(parseMetadata(it.decodeToString()))
        }
      }
    }
    catch (t: Throwable) {
      val error = "Failed to parse FUS whitelist: ${t.message ?: "Unknown error"}"
      Logger.error(t, error)
    }
  }

  private suspend fun readMetricsFromFileUnsafe(): ValidatedFusReport? {
    val events = getRawEventsUnsafe()
    if (events.isEmpty()) {
      return null
    }
    // Events are grouped into records of at most 200; for example, 450 events give records of 200,
    // 200 and 50.
    val records = events.chunked(200).map { ValidatedFusRecord(it) }

    // The assembled report is passed through the validator before it is returned.
    return validator.validateReport(ValidatedFusReport("TB", com.jetbrains.toolbox.deviceId(), "TB", null, records))
  }

  // requires lock here
  private suspend fun sendMetricsAndResetLogFileUnsafe(report: ValidatedFusReport) {
    withContext(Dispatchers.IO) {
      val downloads: DownloadSession = downloadManager.createSession()
      val actionProgress = progressManager.createProgress("JetBrainsAnalytics", ProgressType.HIDDEN)

      val reportJson = json.encodeToJsonElement(ValidatedFusReportSerializer(), report).jsonObject

      val (result, body) = downloads.post(url, reportJson)
      actionProgress.close()

      var sentSuccessfully = true
      // On a network error this returns without reporting or resetting, so the events stay in the
      // file; the send time below is still updated.
      if (result is DownloadResult.NotConnected) {
        val error = result.error
        Logger.error("Network error when sending statistics: $error")
        return@withContext
      }
      else if (result is DownloadResult.Failed) {
        val error = result.error
        Logger.error("Statistics server error when sending statistics: $error ${body.decodeToString()}")
        // A server error still discards the events, but they are reported as not sent.
        sentSuccessfully = false
      }

      reportSendingEventsUnsafe(report, sentSuccessfully)
      // removes all the logged data no matter the result of the send operation
      // must be called under a lock
      resetLogFileUnsafe()
    }

    myLastSendAt = Instant.now()
  }

  private fun reportSendingEventsUnsafe(report: ValidatedFusReport, success: Boolean) {
    Logger.info("${if (success) "Sent" else "Discarded"} ${report.records.joinToString { "${it.events.size} $it" }} events")
    // writeText replaces the file, so it only ever holds the latest report.
    sentEvents.writeText(jsonPrettyPrinted.encodeToString(ValidatedFusReport.serializer(), report))
  }

  private fun isEnabled(percent: Int): Boolean {
    // Put the device into one of 100 buckets by its id hash
    return abs(deviceId.hashCode()) % 100 < percent
  }

  private fun addBaselineMetrics() {
    if (isTimeToDump(myBaselineDumpedAt)) {
      // Logs baseline events for every counter and state group at most once every 24 hours.
      for (group in Fus.Counters.groups + Fus.States.groups) {
        addBaselineMetric(group)
      }

      myBaselineDumpedAt = Instant.now()
    }
  }

  private fun addPerformance() {
    // Without performance metrics, no CPU or memory events are produced.
    performanceMetrics?.let {
      logger.logVararg(Fus.Counters.Performance.cpu) { it.dumpCpuPerformance(this) }
      logger.logVararg(Fus.Counters.Performance.memory) { it.dumpMemory(this) }
    }
  }

  private fun parseMetadata(metadataJson: String): EventGroupRemoteDescriptors {
    // Uses the lenient json instance, so unknown keys in a whitelist are ignored.
    return json.decodeFromString<EventGroupRemoteDescriptors>(metadataJson)
  }
}

/**
 * Builds the field setter that fills the remote project count event.
 */
private fun remoteProjectCountFields(remoteProjects: List<RemoteProject>): FusFieldDescriptions.Projects.() -> Unit = {
  all = remoteProjects.size
  // Remote projects come from Space only.
  space = remoteProjects.size
}

/**
 * Builds the field setter for one tool settings event, mapping the boolean to a State value;
 * amount may be null.
 */
private fun toolSettingsFields(field: ToolSettingsField, state: Boolean, amount: Int?): FusFieldDescriptions.ToolSettings.() -> Unit = {
  this.field = field
  this.state = State.of(state)
  this.amount = amount
}
