package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationMajorVersion
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl(
    private val locals: LocalApplications,
    private val settings: ChannelSettingsManager,
    private val settingsManager: SettingsManagerImpl,
) : ApplicationManager, ProtocolHandler, RemoteFeedItemInstallHandler {

    internal suspend fun updateApplication(
        local: ApplicationManagerModelLocalEntry, installItem: InstallItem, lifetime: ActionProgress,
        isAutoUpdate: Boolean, isUpdateAll: Boolean,
    ) {
        var item: LocalFeedItem? = null

        try {
            Logger.debug("Installing $installItem")

            // The same application type is updated in place; a different type means the remote
            // item supersedes the local one and is installed as a new application.
            if (installItem.remoteItem.applicationType == local.applicationType) {
                item = doUpdateApplication(local, installItem, lifetime, isAutoUpdate)
            } else {
                logUpdateTool(
                    "started",
                    lifetime.id,
                    local.localItem.applicationType,
                    local.rootItem.build,
                    installItem.remoteItem.build,
                    isAutoUpdate = isAutoUpdate, isUpdateAll = isUpdateAll
                )
                // The ordering index is read before the new item is installed and the old one is
                // uninstalled, so the replacement can take the old entry's position.
                val order =
                    settingsManager.settings.value.getOrderingIndex(local.applicationType, local.channelId)
                item = doInstallItem(installItem, lifetime, true)
                notifyApplication {
                    ApplicationType.Update(applicationType = local.applicationType)
                }
                // Channel settings are copied before the old channel's settings are removed;
                // reversing these steps would lose the user's configuration.
                val originalChannelSettings = settings.loadChannelSettings(local.channel)

                if (originalChannelSettings != null) {
                    Logger.info("Copying channel settings to superseded application")
                    settings.saveChannelSettings(item.channel, originalChannelSettings)
                } else {
                    initChannelSettings(
                        item, ApplicationMajorVersion.MAX, settingsManager.settings.value.tools.updateAllAutomatically
                    )
                }

                // A failure to remove the old settings is only logged, so the old application is
                // still uninstalled and the ordering still updated.
                try {
                    settings.removeSettings(local.channel)
                } catch (t: Throwable) {
                    Logger.warn(t)
                }

                doUninstallApplication(local.localItem, lifetime, true)

                settingsManager.settings.update {
                    val entry = ApplicationIdAndChannel(item.applicationType, item.channelId)
                    val newOrdering = it.ordering.local.toMutableList()
                    // Puts the replacement back at the superseded entry's ordering index when the
                    // list is long enough, else appends it. For example, with order 2 and three
                    // remaining entries it becomes the third entry.
                    if (newOrdering.count() >= order) newOrdering.add(order, entry)
                    else newOrdering.add(entry)

                    it.copy(ordering = it.ordering.copy(local = newOrdering.toList()))
                }

                logUpdateTool(
                    "finished",
                    lifetime.id,
                    installItem.remoteItem.applicationType,
                    local.rootItem.build,
                    installItem.remoteItem.build,
                    "succeeded",
                    isAutoUpdate = isAutoUpdate, isUpdateAll = isUpdateAll
                )
            }
        } catch (t: Throwable) {
            // The failure is only logged; it is not rethrown to the caller.
            if (installItem.remoteItem.applicationType != local.applicationType) {
                // A cancelled action is reported separately from a failure, using the same start
                // and target builds.
                if (lifetime.state.value.isCanceled) {
                    logUpdateTool(
                        "finished",
                        lifetime.id,
                        local.localItem.applicationType,
                        local.rootItem.build,
                        installItem.remoteItem.build,
                        "cancelled",
                        isAutoUpdate = isAutoUpdate, isUpdateAll = isUpdateAll
                    )
                } else {
                    logUpdateTool(
                        "finished",
                        lifetime.id,
                        local.localItem.applicationType,
                        local.rootItem.build,
                        installItem.remoteItem.build,
                        "failed",
                        isAutoUpdate = isAutoUpdate, isUpdateAll = isUpdateAll
                    )
                }
            }
        } finally {
            // The local feed refresh and progress close run on success, failure and cancellation
            // alike.
            locals.updateLocalFeed()
            lifetime.close()

            // Old versions are purged only when an item was actually produced, so a failed install
            // leaves existing versions untouched.
            if (item != null) {
                purgeOldVersions(true)
            }
        }
    }
}
