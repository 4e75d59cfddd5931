/*
 * Settings-change callback that, only when the active account value differs between old and new
 * settings, clears the last update-check time and schedules a logged-in refresh.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.SelfSettings
import kotlinx.coroutines.flow.update

internal class LoginStateChangeHandler(
    private val manager: ApplicationManagerImpl
) : suspend (SelfSettings, SelfSettings) -> Unit {
    override suspend fun invoke(old: SelfSettings, settings: SelfSettings) {
        if (old.jba.active != settings.jba.active) {
            // Reset the stored timestamp so the next refresh is not skipped
            manager.storageManager.storage.update { it.copy(lastUpdateCheckTime = 0L) }
            manager.scheduleApplicationsListRefresh(ModelUpdateReason.LOGGED_IN)
        }
    }
}
