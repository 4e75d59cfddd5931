/*
 * Refreshes the remote and local application feeds and rebuilds the model, allowing at most one
 * feed fetch per 300 seconds unless the reason needs fresh data. A call fetches the remote feed,
 * then the local feed, then asks the model updater to rebuild. A running status is published
 * through a state flow for the whole refresh. For user requests it also shows the default update
 * count as a notification and refreshes organization details.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.ModelUpdateReason.CONFIG_CHANGED
import com.jetbrains.toolbox.ModelUpdateReason.INSTALL_VIA_LINK
import com.jetbrains.toolbox.ModelUpdateReason.LOGGED_IN
import com.jetbrains.toolbox.ModelUpdateReason.SCHEDULED_UPDATE
import com.jetbrains.toolbox.ModelUpdateReason.USER_REQUEST
import com.jetbrains.toolbox.ModelUpdateReason.WINDOW_SHOWN
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.manager.StorageManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import name.kropp.kotlinx.gettext.trn

class ApplicationsRefresher(
    private val locals: LocalApplications,
    private val remotes: RemoteApplicationsAccess,
    private val modelUpdater: ModelUpdater,
    private val modelHolder: ApplicationManagerModelHolder,
    private val storageManager: StorageManager,
    private val updateManager: UpdateManager,
    private val notifications: Notifications,
    private val spaceAccountProvider: SpaceAccountProvider,
    private val timeProvider: TimeProvider = TimeProvider(),
) {
    companion object {
        private const val REFRESH_MINIMUM_INTERVAL_IN_SECONDS = 300L
    }

    private val _checkingForUpdates = MutableStateFlow(CheckingForUpdatesStatus(running = false))
    val checkingForUpdates: StateFlow<CheckingForUpdatesStatus>
        get() = _checkingForUpdates.asStateFlow()

    /**
     * Set at construction, so a throttled reason arriving within 300 seconds of creation does not
     * fetch.
     */
    private var myLastFeedRefresh = timeProvider.instantNow()

    suspend fun scheduleApplicationsListRefresh(reason: ModelUpdateReason) {
        // Feed refreshes are throttled unless the reason demands a fresh feed
        val nextTimeRefreshIsAllowed = myLastFeedRefresh.plusSeconds(REFRESH_MINIMUM_INTERVAL_IN_SECONDS)
        // For example, WINDOW_SHOWN arriving 200 seconds after the last fetch is before the
        // allowed time and does not fetch, while USER_REQUEST at the same moment skips this check
        // and fetches.
        if (reason !in listOf(
                CONFIG_CHANGED,
                USER_REQUEST,
                LOGGED_IN,
                INSTALL_VIA_LINK
            ) && timeProvider.instantNow().isBefore(nextTimeRefreshIsAllowed)
        ) {
            // Other throttled reasons still rebuild the model from the feeds already loaded, just
            // without fetching; window-shown and scheduled reasons do nothing.
            if (reason !in listOf(WINDOW_SHOWN, SCHEDULED_UPDATE)) {
                modelUpdater.doExplicitRequest(reason)
            }
            return
        }

        _checkingForUpdates.value = CheckingForUpdatesStatus(running = true, reason = reason)

        if (reason in listOf(USER_REQUEST, WINDOW_SHOWN, INSTALL_VIA_LINK)) {
            storageManager.storage.update { it.copy(lastUpdatesNotificationTime = 0L) }
        }

        try {
            // Stamped before fetching, so a fetch that throws still counts toward the throttle
            // window.
            myLastFeedRefresh = timeProvider.instantNow()

            remotes.updateRemoteFeed()
            locals.updateLocalFeed()

            modelUpdater.doExplicitRequest(reason)

            if (reason == USER_REQUEST) {
                delay(500)

                val model = modelHolder.model.value

                val availableUpdates = model.getDefaultUpdatesCount()

                var message = when {
                    availableUpdates > 0 -> {
                        i18n.trn(
                            singular = "Update available",
                            plural = "{0,number,integer} updates available",
                            availableUpdates,
                            availableUpdates
                        )
                    }

                    // Reached only when there are no default updates; with installed entries and a
                    // pending self-update, the message asks the user to update Toolbox first.
                    model.localEntries.isNotEmpty() && updateManager.hasUpdate() -> {
                        i18n.tr("No updates available. Please update Toolbox first.")
                    }

                    else -> {
                        i18n.tr("No updates available")
                    }
                }
                notifications.showInfoMessage(message)

                spaceAccountProvider.updateOrganizationDetails()
            }
        } finally {
            // Runs even when a fetch throws or the coroutine is cancelled, so observers never stay
            // on running.
            _checkingForUpdates.value = CheckingForUpdatesStatus(running = false)
        }

    }
}
