/*
 * Watches the application model and starts automatic updates when something is due. Each emission
 * checks two cases: a self-update that settings allow installing automatically on a non-snapshot
 * build, and local entries flagged for auto-update. If either holds and the connection is
 * unrestricted, doAutoUpdate runs, and the self-update takes precedence over tool entries.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.i18n
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger
import kotlin.coroutines.CoroutineContext

class AutoUpdateManager(
    private val updateManager: UpdateManagerImpl,
    private val selfSettings: SettingsManager,
    private val applicationManager: ApplicationManagerImpl,
    private val progressManager: ProgressManager,
    private val pendingActions: ApplicationPendingActions,
    private val modelHolder: ApplicationManagerModelHolder,
    private val isUnrestrictedConnection: () -> Boolean,
) : CoroutineScope {

    // A fresh supervisor job is created on every access
    override val coroutineContext: CoroutineContext
        get() = SupervisorJob() + Dispatchers.IO

    init {
        launch {
            // collectLatest cancels the handler for an older model if a newer model arrives while
            // that handler is still running.
            modelHolder.model.collectLatest { model ->
                val isAutoUpdateOverdue = !Build.isSNAPSHOT &&
                        updateManager.hasUpdate() &&
                        selfSettings.settings.value.update.installAutomatically

                val hasEntriesToAutoUpdate = model.localEntries.any {
                    it.hasAutoUpdate()
                }

                // When nothing is due, this emission is ignored without checking the connection.
                if (!isAutoUpdateOverdue && !hasEntriesToAutoUpdate) return@collectLatest

                if (isUnrestrictedConnection()) {
                    // This passes the holder's current value rather than the emitted model, and
                    // doAutoUpdate checks both cases again itself.
                    doAutoUpdate(modelHolder.model.value)
                } else {
                    Logger.info("The connection is not unrestricted, skipping tools auto-update")
                }

            }
        }
    }

    private fun doAutoUpdate(model: ApplicationManagerModel) {
        // When this is true, only the self-update is launched, and tool entries are skipped on
        // this pass.
        if (!Build.isSNAPSHOT && updateManager.hasUpdate() && selfSettings.settings.value.update.installAutomatically) {
            launch { updateManager.update(true) }
            return
        }

        model.localEntries.forEach { localEntry ->
            if (!localEntry.hasAutoUpdate()) return@forEach

            // Entries that have no default update item are skipped.
            val updateItem = localEntry.getDefaultUpdateItem() ?: return@forEach

            val channel = localEntry.localItem
            val title = channel.feedItem.presentableFullNameAndVersion

            launch {
                Logger.info("Auto-updating $title from ${channel.channelId}")
                val progress = progressManager.createProgress(
                    i18n.tr("Updating…"),
                    ActionProgress.ProgressType.INDETERMINATE,
                    true
                )
                progress.use {
                    // A null lifetime means another action already holds this channel, so no
                    // update is started for it.
                    val lifetime = pendingActions.subscribe(channel, it)
                    if (lifetime == null) {
                        Logger.error(
                            "Failed to apply auto-update for $title. Another action is running for the same channel and application."
                        )
                    } else {
                        applicationManager.updateApplication(
                            localEntry,
                            updateItem,
                            lifetime,
                            true
                        )
                    }
                }
            }
        }
    }
}
