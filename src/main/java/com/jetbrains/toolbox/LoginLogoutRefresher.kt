/*
 * Suspend handler for auth events that schedules an application-list refresh, then notifies each
 * channel's active local item under an indeterminate progress. Each stage logs its own failures,
 * so a failing refresh or item does not stop the rest.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.i18n.i18n
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

internal class LoginLogoutRefresher(
    private val manager: ApplicationManagerImpl
) : suspend (AuthEvent) -> Unit {
    override suspend fun invoke(event: AuthEvent) {
        Logger.debug("Refreshing application list on login/logout")
        try {
            // The timestamp is reset only when an active account is present, but the refresh is
            // scheduled either way.
            if (manager.settingsManager.settings.value.jba.active.isNotEmpty()) {
                // Reset the stored timestamp so the next refresh is not skipped
                manager.storageManager.storage.update { it.copy(lastUpdateCheckTime = 0L) }
            }
            manager.scheduleApplicationsListRefresh(ModelUpdateReason.LOGGED_IN)
        } catch (e: ResultException) {
            Logger.error(e)
        }

        // Groups installed items by channel and asks that channel's history which one is active,
        // giving one item per channel.
        val currentLocals = manager.locals.localItems.value.groupBy { it.channel }.map {
            manager.historyHolder.getHistory(it.key).getActiveItem(it.value)
        }

        for (local in currentLocals) {
            Logger.debug("Refreshing ${local.feedItem.name} on login/logout")
            try {
                // The use block closes the progress once the item is subscribed and notified, even
                // if either step throws.
                manager.progressManager.createProgress(
                    i18n.tr("Updating configuration"),
                    ActionProgress.ProgressType.INDETERMINATE,
                    true
                ).use { progress ->
                    manager.pending.subscribe(local, progress)
                    manager.notifyApplication(ApplicationNotification(local, progress))
                }
            } catch (t: Throwable) {
                Logger.error(t)
            }
        }
    }
}
