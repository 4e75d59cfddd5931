package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationMajorVersion
import com.jetbrains.toolbox.datamodel.VcsInfo
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.projects.ProjectManagerImpl
import java.net.URI
import java.time.Instant
import java.util.Random
import kotlin.math.min
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl constructor(
  override val context: ToolboxContext,
) : ApplicationManager, ProtocolHandler, RemoteFeedItemInstallHandler {

  internal val locals:LocalApplications
  private val projectManager: ProjectManagerImpl
  private val notifications: Notifications
  private val settings: ChannelSettingsManager
  private val activationHandlers: List<ApplicationHandler>
  internal val statisticsManager: StatisticsManagerImpl
  private suspend fun initChannelSettings(
    installedItem: LocalFeedItem,
    stableVersion: ApplicationMajorVersion,
    installAutomatically: Boolean,
  ) {
    val installedVersion = installedItem.feedItem.majorVersion
    val filter = LocalApplicationsFilter.fromFeedItem(installedItem.feedItem)

    // When a newer stable major version exists, the installed major version is toggled in the
    // filter.
    if (stableVersion > installedVersion) {
      filter.toggleVersionFilter(installedVersion)
    }

    settings.updateSettings(installedItem.channel, initChannelSettingsUpdater(filter, installAutomatically))
  }

  fun setAutoUpdateAllTools(autoUpdate: Boolean) {
    // Detected and still-installing entries are skipped; the set removes duplicate channels.
    val rv = locals.localItems.value.filter { !it.detected && !it.channel.isInstalling }.map { it.channel }.toSet()
    rv.forEach { launch { settings.updateSettings(it, autoUpdateSettingsUpdater(autoUpdate)) } }
  }

  override fun canHandle(uri: URI): Boolean {
    return true
  }

  override suspend fun handle(uri: URI) {
    // Waits for detection so the installed applications are known before one is chosen for the
    // URL.
    locals.awaitInitialDetection()
    if (isDDoSAttack()) {
      Logger.warn("Suspiciously frequent call of JB protocol usage. Ignoring $uri")
      return
    }

    Logger.info("Action: Activate URL $uri")
    val query = uri.parseQuery()
    val remoteUrl = query["checkout.repo"]
    val protocol: String? = getProtocol(remoteUrl ?: "")

    val rootProject = remoteUrl?.let { projectManager.getProjectByVcsInfo(VcsInfo(it)) }
    val projectName = query["project"]
    // place is null for navigation links carrying a project name, "open" when the repository
    // matches a known project, and "checkout" otherwise.
    val place = if(projectName != null) null else if (rootProject != null) {
      "open"
    } else "checkout"

    // Pairs the application type with the entry chosen to handle the URL
    val (appType, local) = try {
      // The first label of the host selects the application, e.g. "idea.example" gives "idea".
      val id = uri.host.split(".")[0]
      val item = getActivateApplicationByURL(uri, id, projectName ?: rootProject?.name)
      item.localItem.feedItem.applicationType to item
    } catch (t: Throwable) {
      val msg = t.message
      Logger.warn(t, "Failed to select application to activate $uri $msg")
      if(projectName != null) {
        statisticsManager.logger.logVararg(Fus.Counters.Extension.navigate) { listOf("Failure", null, "No channel found") }
      } else {
        statisticsManager.logger.logVararg(Fus.Counters.Extension.project) { listOf("Failure", null, "No channel found", protocol, place) }
      }

      notifications.showErrorMessage(i18n.tr("Failed to find application for URL {{url}}",
                                             "url" to uri.toString()))
      return
    }

    // The first path segment is the command; "/open/x" splits into "", "open", "x", so index 1
    // holds it.
    when (uri.path.split("/").let { if (it.count() > 1) it[1] else ""}) {
      "open" -> {
        Logger.info("OPEN command is temporarily disabled for the jetbrains:// protocol")
      }
      else -> {
        try {
          val runAction = locals.run(local.localItem)
          if(rootProject != null) {
            runAction.startActivateProject(rootProject.path)
            statisticsManager.logger.logVararg(Fus.Counters.Extension.project) { listOf("Success", null, null, appType, protocol, place) }
          } else {
            if(remoteUrl != null && protocol == null) {
              errorResult("remoteUrl incorrect, please check the link")
            }
            runAction.startActivateProtocol(uri.toString())
            if(projectName != null) {
              statisticsManager.logger.logVararg(Fus.Counters.Extension.navigate) { listOf("Success", null, null, appType) }
            } else {
              statisticsManager.logger.logVararg(Fus.Counters.Extension.project) { listOf("Success", null, null, appType, protocol, place) }
            }

          }

          Logger.info("Application started: $uri")
          return
        } catch (t: Throwable) {
          Logger.warn("Application failed to start: $uri Error: ${t.message}")
          val msg = i18n.tr("Cannot start {{appName}}",
                            "appName" to local.localItem.feedItem.presentableFullNameAndVersion)
          notifications.showErrorMessage(msg)
        }
        // Reached only when starting failed, because the success path returns early.
        if(projectName != null) {
          statisticsManager.logger.logVararg(Fus.Counters.Extension.navigate) { listOf("Failure", null, "Can't start client", appType) }
        } else {
          statisticsManager.logger.logVararg(Fus.Counters.Extension.project) { listOf("Failure", null, "Can't start client", appType, protocol, place) }
        }

      }
    }
  }

  private val criticalGapMs: Long
  private var suspiciousCalls: Int
  private var lastActivatedAt: Instant
  private var timeToNextActivationMs: Long

  // Detects protocol activations that come too often and backs off the allowed rate
  private fun isDDoSAttack(): Boolean {
    val now = Instant.now()
    // The random 0–99 ms jitter makes the critical window vary per call, so the exact gap that
    // trips the check cannot be timed precisely.
    val isDDoSCritical = lastActivatedAt.plusMillis(criticalGapMs + Random().nextInt(100)).isAfter(now)
    val isDDoSSuspicious = lastActivatedAt.plusMillis(timeToNextActivationMs).isAfter(now)
    if (isDDoSSuspicious) {
      suspiciousCalls++
    } else if (lastActivatedAt.plusMillis(timeToNextActivationMs * 5).isBefore(now)) {
      suspiciousCalls = 0
    }
    // A single call inside the suspicious window is tolerated; only the fourth consecutive one
    // (count above 3) counts as abuse, while any call inside the critical gap is rejected at once.
    val isDDoS = isDDoSCritical || (isDDoSSuspicious && suspiciousCalls > 3)
    // The timestamp is updated even for rejected calls, so a steady stream of requests keeps being
    // refused rather than waiting out the window.
    lastActivatedAt = now
    val maxTimeBetweenCalls = 3600 * 2
    // On a flagged call the window doubles, capped at 7,200,000 ms (two hours) plus up to 999 ms
    // jitter; otherwise it resets to twice criticalGapMs plus up to 7,999 ms.
    timeToNextActivationMs = if (isDDoS) min(2 * timeToNextActivationMs, (maxTimeBetweenCalls * 1000).toLong()) + Random().nextInt(1000) else criticalGapMs * 2 + Random().nextInt(8000)
    return isDDoS
  }



  /**
   * Each handler runs in isolation, so one failing handler is logged and does not stop the others.
   */
  private suspend inline fun notifyApplication(handler: suspend ApplicationHandler.() -> Unit) {
    activationHandlers.forEach {
      try {
        it.handler()
      } catch (e: Throwable) {
        Logger.warn(e, "${it.name} failed: ${e.message}")
      }
    }
  }
}
