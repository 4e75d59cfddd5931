/*
 * Feeds the app's usage statistics into the analytics event log. State snapshots and performance
 * data are passed to jetBrainsAnalytics, while UI events are built here as counter events on its
 * logger. Construction starts a coroutine in the settings manager's scope that hands each settings
 * value to a StatisticsSettingsCollector. reset also runs in that scope, so it returns before its
 * work is done.
 */
package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import com.jetbrains.toolbox.datamodel.UILanguage
import com.jetbrains.toolbox.datamodel.project.ProjectsModel
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.navigation.Navigator
import kotlinx.coroutines.launch

/**
 * Usage statistics of the whole app, written through the analytics event log. Turning statistics
 * on or off in the settings turns the event log on or off.
 */
class StatisticsManagerImpl(
  private val osIntegrationManager: OSIntegrationManager,
  private val settingsManager: SettingsManager,
  val jetBrainsAnalytics: JetBrainsAnalytics
) : StatisticsManager {

  override val logger: FeatureUsageLogger
    get() = jetBrainsAnalytics.logger

  init {
    // Collecting a StateFlow never completes, so this coroutine lives as long as settingsManager's
    // scope. The flow replays its current value first, so the collector also sees the settings
    // present at start.
    settingsManager.launch {
      settingsManager.settings.collect(StatisticsSettingsCollector(this@StatisticsManagerImpl))
    }
  }

  override fun reportServices(serviceManager: ServiceManager) = jetBrainsAnalytics.addServiceState(serviceManager)

  override fun reportProjectStatuses(projectsModel: ProjectsModel) = jetBrainsAnalytics.addProjectsStatuses(projectsModel)

  override fun reportUserStates(accountManager: AccountManager) = jetBrainsAnalytics.addUserStates(accountManager)

  fun reportToolStatuses(localEntries: List<ApplicationManagerModelLocalEntry>) = jetBrainsAnalytics.addToolsStatuses(localEntries)

  fun logPerformance() = jetBrainsAnalytics.logPerformance()

  /**
   * Called on quit: logs the uptime and last performance and writes the log to disk.
   */
  override suspend fun reportStatistics() {
    // Performance is logged first so that the quit entry is part of what the flush writes.
    jetBrainsAnalytics.logPerformance(onQuit = true)
    jetBrainsAnalytics.flushEventLogFile()
  }

  override fun recordUIInteraction(generator: FusEnums.UIGenerator, source: FusEnums.UISource) {
    // The UI action is always ACTION; only generator and source vary with the caller.
    logger.logVararg(Fus.Counters.UI.servicesActions) {
      action = FusEnums.UIAction.ACTION
      this.generator = generator
      this.source = source
    }
  }

  override fun reportChangeLanguage(language: UILanguage) {
    logger.logVararg(Fus.Counters.UI.selfSettings) {
      action = FusEnums.UIAction.CHANGE_LANGUAGE
      generator = FusEnums.UIGenerator.MOUSE
      this.language = language.toString()
    }
  }

  override fun openToolsTab(navigator: Navigator) = openTab(navigator, Tab.Tools)

  override fun openProjectsTab(navigator: Navigator) = openTab(navigator, Tab.Projects)

  override fun openServicesTab(navigator: Navigator) = openTab(navigator, Tab.Services)

  /**
   * Each of the three tab methods logs a keyboard switch, whatever input actually triggered it.
   */
  private fun openTab(navigator: Navigator, tab: Tab) {
    logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.KEYBOARD)
    navigator.changeTab(tab)
  }

  /**
   * Logs the tool and version of one application with all = false, which sets it apart from the
   * bulk delete below, which sends all = true and no tool.
   */
  override fun leftoverDirectoriesDeleted(application: LeftoverIDEDirectoryInfo.Companion.Application, count: Int) {
    logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories) {
      action = FusEnums.UIAction.DELETE
      generator = FusEnums.UIGenerator.MOUSE
      tool = application.applicationType
      version = application.version
      all = false
    }
  }

  override fun allLeftoverDirectoriesDeleted(count: Int) {
    logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories) {
      action = FusEnums.UIAction.DELETE
      generator = FusEnums.UIGenerator.MOUSE
      all = true
    }
  }

  override fun installClicked(item: ApplicationManagerModelRemoteFeedItem) {
    logger.logVararg(Fus.Counters.UI.availableTools) {
      action = FusEnums.UIAction.INSTALL
      generator = FusEnums.UIGenerator.MOUSE
      withTool(item)
    }
  }

  /**
   * Callers fill in the fields themselves; the event always goes to the toolOpenWebsite counter.
   */
  override fun logVararg(fields: (FusFieldDescriptions.UIToolAction) -> Unit) {
    logger.logVararg(Fus.Counters.UI.toolOpenWebsite, fields)
  }

  override fun logLogin() = logAccountAction(FusEnums.UIAction.LOGIN)

  override fun logLogout() = logAccountAction(FusEnums.UIAction.LOGOUT)

  override fun logCreateAccount() = logAccountAction(FusEnums.UIAction.REGISTER)

  override fun logTroubleshoot() = logAccountAction(FusEnums.UIAction.TROUBLESHOOT)

  private fun logAccountAction(action: FusEnums.UIAction) {
    logger.log(Fus.Counters.UI.jetBrainsAccount, action, FusEnums.UIGenerator.MOUSE)
  }

  override suspend fun send() = jetBrainsAnalytics.forceSend()

  /**
   * Turning the event log off and on again starts a new, empty one.
   */
  override fun reset() {
    // Launched in the settings scope, so reset returns before the log is restarted. The second
    // call reads the setting when it runs, so a disabled setting leaves the log off.
    settingsManager.launch {
      jetBrainsAnalytics.enable(false)
      jetBrainsAnalytics.enable(settingsManager.settings.value.statistics.enabled)
    }
  }

  /**
   * Both send and this method call forceSend, so they behave the same.
   */
  override suspend fun forcedDumpJBAnalytics() = jetBrainsAnalytics.forceSend()

  override suspend fun openEventLog() {
    // The log is flushed first so that the opened file includes the events logged up to now.
    jetBrainsAnalytics.flushEventLogFile()
    osIntegrationManager.openEventLog(jetBrainsAnalytics.logFilePath)
  }
}
