package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.AdditionalInstallStep
import com.jetbrains.toolbox.datamodel.AdditionalStepSettings
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.interop.logsDirectory
import java.io.File
import java.nio.file.Files
import java.time.LocalDateTime
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl(
  internal val locals: LocalApplications,
  private val notifications: Notifications,
  private val settings: ChannelSettingsManager,
  internal val settingsManager: SettingsManagerImpl,
  private val activationHandlers: List<ApplicationHandler>,
  private val localApplicationsActiveHandler: LocalApplicationsActiveHandler,
  internal val statisticsManager: StatisticsManagerImpl,
) : ApplicationManager,
  ProtocolHandler,
  RemoteFeedItemInstallHandler {

  private suspend fun doUninstallApplication(
    local: LocalFeedItem, progress: ActionProgress, updateFromSupersededBuild: Boolean = false
  ) {
    // Before-uninstall steps run first; a required step that fails aborts before any uninstall is
    // attempted.
    applyBeforeUninstallStep(local, progress)
    notifyApplication { it.onUninstallStarted(local) }

    try {
      runUninstallAction(local, progress)
    } catch (t: Throwable) {
      Logger.warn(t, "Failed to uninstall ${local.feedItem.presentableFullNameAndVersion} ${t.message}")

      // An uninstall done as part of replacing a superseded build is not counted as a user
      // uninstall, on failure or success.
      if (!updateFromSupersededBuild) {
        statisticsManager.logger.logVararg(Fus.Counters.ToolAction.uninstall) { uninstallFailedCounter(local) }
      }

      notifications.showErrorMessage(
        i18n.tr(
          "Failed to uninstall {{appName}}",
          "appName" to local.feedItem.presentableFullNameAndVersion
        )
      )
      // Rethrown after the notification so callers also see the failure; settings and handlers
      // below are left untouched.
      throw IllegalStateException(t.message ?: "Failed to uninstall ${local.feedItem.presentableFullNameAndVersion}")
    }

    settingsManager.settings.update {
      val feedItemAppIdAndChannel = ApplicationIdAndChannel(local.applicationType, local.channelId)
      // Detected applications are kept in the manual ordering, installed ones in the local
      // ordering, so only the matching list is pruned.
      val updatedSettings = if (local.isDetected) {
        it.copy(ordering = it.ordering.copy(manual = it.ordering.manual.filterNot { it == feedItemAppIdAndChannel }))
      } else {
        it.copy(ordering = it.ordering.copy(local = it.ordering.local.filterNot { it == feedItemAppIdAndChannel }))
      }

      updatedSettings
    }

    if (!updateFromSupersededBuild) {
      statisticsManager.logger.logVararg(Fus.Counters.ToolAction.uninstall) { uninstallSucceededCounter(local) }
    }

    notifyApplication { it.onUninstallRemovedApplication(local) }
    localApplicationsActiveHandler.onAppRemoved(local)
  }

  private suspend fun applyPostInstallStep(item: LocalFeedItem, progress: ActionProgress) {
    applyAdditionalInstallSteps(
      InstallStage.Install,
      item.feedItem.postInstallSteps,
      settings.loadChannelSettings(item.channel)?.afterInstallStepSettings ?: emptyMap(),
      progress,
      item
    )
  }

  private suspend fun applyBeforeUninstallStep(item: LocalFeedItem, progress: ActionProgress) {
    applyAdditionalInstallSteps(
      InstallStage.Uninstall,
      item.feedItem.beforeUninstallSteps,
      settings.loadChannelSettings(item.channel)?.beforeUninstallStepSettings ?: emptyMap(),
      progress,
      item
    )
  }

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
        // An entry whose enabled is null falls back to the step's own default; a step with no
        // entry always runs.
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
      val temp = Files.createTempDirectory("toolbox-temp").toFile()

      // Yields names like "update-<progress id>-20240105-093007", so each step gets its own log
      // directory, unless two steps start within the same second.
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
          // A failed preparation of an optional step only marks it skipped; the remaining handlers
          // still get to adjust it.
          mustRun = false

          if (installStep.required) {
            // A required step aborts the whole sequence, and the outer loop's temp directory is
            // then left behind because the finally below has not been entered yet.
            throw t
          }
        }
      }

      try {
        // The skip happens inside the try so the cleanup handlers and temp deletion below still
        // run for this step.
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

            // An empty executable means the command runs the application itself through the local
            // run task instead of a separate process.
            if (commandToRun.executable.isEmpty()) {
              val runTask = locals.run(item)
              runTask.start(
                commandToRun.getArguments(replacements),
                redirectOutputToLogger = true,
                overrideLoggerName = true,
                additionalEnvironmentVariables = commandToRun.additionalEnvironmentVariables.toMutableMap()
              )
            } else {
              val fileExecutable = File(commandToRun.executable)

              Processes.executeProcessAndWait(
                if (fileExecutable.isAbsolute) fileExecutable else item.applicationDir.resolve(fileExecutable),
                commandToRun.getArguments(replacements),
                item.applicationDir,
                additionalEnvironmentVariables = commandToRun.additionalEnvironmentVariables.toMutableMap()
              )
            }
          } catch (t: Throwable) {
            Logger.info("Failed to run post install step ${installStep.id} ${t.message}")

            // Failure of an optional step's command is logged and the next command runs; a
            // required step stops everything.
            if (installStep.required) {
              throw t
            }
          } finally {
            // Per-command cleanup runs whether the command succeeded, failed or rethrew.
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
   * Placeholders "$HOME" and "$TEMP" in step arguments are replaced with the user's home and this
   * step's temp directory.
   */
  private fun mapHomeAndTemp(tempPath: String): Map<String, String> = mapOf(
    "\$HOME" to StandardPaths.home.absolutePath,
    "\$TEMP" to tempPath
  )
}
