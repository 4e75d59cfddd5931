package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.i18n
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl(
  private val context: GlobalToolboxAppContext
) : ApplicationManager, ProtocolHandler, RemoteFeedItemInstallHandler
{
  private val locals: LocalApplications
  private val historyHolder: LocalApplicationsHistoryHolder
  private val notifications: Notifications
  private val pending: ApplicationPendingActions

  override suspend fun uninstallApplication(
    applicationType: String,
    channelId: String
  ) {
    val item: LocalFeedItem
    val matches =
      locals.localItems.value.filter { it.applicationType == applicationType && it.channelId == channelId }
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
      // Several local items can share the type and channel; the channel history picks which one to
      // remove.
      item = historyHolder.getHistory(matches.first().channel).getActiveItem(matches)
    }
    Logger.info("Action: Uninstall $item")
    // A null subscription means another action already holds this item's channel and application,
    // so the uninstall is reported and aborted before anything is removed.
    val actionProgress =
      pending.subscribe(item, i18n.tr("Uninstalling…"), ActionProgress.ProgressType.INDETERMINATE)
        ?: run {
          Logger.error("Failed to uninstall ${item.feedItem.presentableFullNameAndVersion}. Another action is running for the same channel and application.")
          val msg = i18n.tr("Failed to remove {{appName}}", "appName" to item.feedItem.presentableFullNameAndVersion)
          notifications.showErrorMessage(msg)
          throw UninstallFailedException("Another action is running for the same channel and application.")
        }

    // Any failure from the uninstall is rethrown as UninstallFailedException carrying the original
    // message, or "Uninstall failed" when that message is null.
    try {
      doUninstallApplication(item, progress = actionProgress)
    } catch (t: Throwable) {
      throw UninstallFailedException(t.message ?: "Uninstall failed")
    } finally {
      locals.updateLocalFeed()
      actionProgress.close()
    }
  }

}
