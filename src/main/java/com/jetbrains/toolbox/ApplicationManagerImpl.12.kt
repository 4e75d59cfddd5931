package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.i18n.trl
import java.io.IOException
import java.net.UnknownHostException
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl : ApplicationManager, ProtocolHandler, RemoteFeedItemInstallHandler {
  private lateinit var locals: LocalApplications

  private lateinit var activationHandlers: List<ApplicationHandler>
  private lateinit var localApplicationsActiveHandler: LocalApplicationsActiveHandler
  private lateinit var notifications: Notifications
  private lateinit var settings: ChannelSettingsManager

  private lateinit var settingsManager: SettingsManagerImpl

  /**
   * Returns the updated local item, or null when the install failed or was cancelled.
   */
  private suspend fun doUpdateApplication(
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
      // A cancelled install also lands here and is logged as "cancelled" without any error log or
      // notification.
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
        // Automatic updates fail silently apart from the log, so background checks never raise
        // error notifications.
        if (!isAutoUpdate) {
          val message = when {
            // A proxy authentication failure yields no message, so no error notification is shown
            // for it; detection relies on the exact cause message text.
            t.cause is IOException && t.cause?.message == "Failed to authenticate with proxy" -> null
            // An unknown host is reported through the proxy settings' own connection error text
            // rather than the generic failure message.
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
      return null
    }
    Logger.debug("Application ${installItem} installed")
    // Channel settings are rewritten only after a successful install, with the filter taken from
    // the installed remote item.
    settings.updateSettings(app.channel) { channelSettings ->
      channelSettings.copy(localFilter = LocalApplicationsFilter.fromFeedItem(installItem.remoteItem))
    }
    notifyApplication { handler -> handler.onApplicationUpdated(app, local, progress) }
    localApplicationsActiveHandler.onAppUpdate(app)
    // The post-install step runs after handlers and the active handler have seen the updated app,
    // and before the "succeeded" log.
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
   * Returns the installed item, or null on failure or cancellation; the local feed is refreshed in
   * either case.
   */
  private suspend fun doUpdateLocalApplication(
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
      // A settings write failure is only logged; the installed app is still returned, and no
      // "succeeded" event is logged in that case.
      try {
        settings.updateSettings(app.channel) { localSettings -> localSettings.copy(localFilter = filter) }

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
      return app
    } catch (t: Throwable) {
      Logger.error(t, "Failed to update local application")
      // A cancellation is logged as "cancelled" with no user notification; every other failure is
      // logged as "failed" and may notify.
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
    // Reached only through the catch branch, since the success path returns from inside the try.
    return null
  }
}
