package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.project.ProjectsModel
import com.jetbrains.toolbox.manager.ServiceManager

/**
 * The usage statistics event log: events are written to logFilePath while enabled and sent from
 * there.
 */
interface JetBrainsAnalytics {
  /**
   * Path of the file where events wait until they are sent.
   */
  val logFilePath: String

  /**
   * While false, events are not written to the log file.
   */
  val enabled: Boolean

  val logger: FeatureUsageLogger

  suspend fun forceSend()

  suspend fun flushEventLogFile()

  /**
   * Turning statistics on or off starts a new, empty event log.
   */
  suspend fun enable(enabled: Boolean)

  /**
   * Logs the settings that differ between newSettings and oldSettings, or all of them when forced.
   */
  fun addSettingsStates(newSettings: SelfSettings, oldSettings: SelfSettings, forced: Boolean)

  /**
   * The add methods below log the current state of one part of the app as events.
   */
  fun addServiceState(serviceManager: ServiceManager)

  fun addToolsStatuses(localEntries: List<ApplicationManagerModelLocalEntry>)

  fun addProjectsStatuses(projectsModel: ProjectsModel)

  /**
   * Both flags default to false, so a plain call samples CPU and memory.
   */
  fun logPerformance(cpuOnly: Boolean = false, onQuit: Boolean = false)

  fun addUserStates(accountManager: AccountManager)
}
