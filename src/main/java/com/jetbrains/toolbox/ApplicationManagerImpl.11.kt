package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.projects.ProjectManagerImpl
import java.io.File
import java.net.URI
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

// This excerpt of ApplicationManagerImpl covers installing an application, removing a build,
// running uninstall and cleanup actions, and finding the installed application that matches a URL.
// Members used here that are declared in other parts of the class:
//   suspend fun notifyApplication(handler: suspend (ApplicationHandler) -> Unit)
//   private suspend fun applyPostInstallStep(item: LocalFeedItem, progress: ActionProgress)
//   companion object Companion
class ApplicationManagerImpl(
    private val projectManager: ProjectManagerImpl,
    private val modelHolder: ApplicationManagerModelHolderImpl,
    private val notifications: Notifications,
    private val pending: ApplicationPendingActions,
    private val settings: ChannelSettingsManager,
    private val settingsManager: SettingsManagerImpl
) : ApplicationManager, ProtocolHandler, RemoteFeedItemInstallHandler {

    companion object {
        /**
         * Returns the entries that win a pairwise comparison against the given host; an entry is
         * added once for every rival it beats, so it can appear more than once in the result.
         */
        fun findDominatingActivationItem(
            items: List<ApplicationManagerModelLocalEntry>,
            host: String
        ): List<ApplicationManagerModelLocalEntry> {
            // The whole list is treated as having no activation when its first entry has none,
            // even if later entries do.
            if (items.isEmpty() || items[0].localItem.feedItem.activation == null) return emptyList()

            val result = mutableListOf<ApplicationManagerModelLocalEntry>()
            for (i in items.indices) {
                val item1 = items[i]
                val activation1 = item1.localItem.feedItem.activation ?: continue
                val hosts1 = activation1.hosts ?: continue
                for (j in items.indices) {
                    if (i == j) continue
                    val item2 = items[j]
                    val activation2 = item2.localItem.feedItem.activation ?: continue
                    val hosts2 = activation2.hosts ?: continue
                    // Entries with identical host lists cannot be ranked by host, so the one
                    // earlier in the list wins.
                    if (hosts1 == hosts2) {
                        // It is not possible to define precedence. Use sorting order in the list.
                        if (i < j) result.add(item1) else result.add(item2)
                    } else {
                        val item1HasHost = hosts1.any { it.equals(host, ignoreCase = true) }
                        val item2HasHost = hosts2.any { it.equals(host, ignoreCase = true) }
                        // A pair is skipped when both or neither list the host, since the host
                        // gives no precedence between them.
                        if ((item1HasHost && item2HasHost) || (!item1HasHost && !item2HasHost)) continue

                        if (item1HasHost) result.add(item1) else result.add(item2)
                    }
                }
            }
            return result
        }
    }

    private val locals = LocalApplications(pending, modelHolder, notifications, projectManager, this)
    private val activationHandlers: List<ApplicationHandler> = listOf(this)
    private val localApplicationsActiveHandler = LocalApplicationsActiveHandler(projectManager)

    private suspend fun doInstallItem(
        installItem: InstallItem,
        progress: ActionProgress,
        updateFromSupersededBuild: Boolean = false
    ): LocalFeedItem {
        Logger.info { "Action: Install ${installItem.toDebugString()}" }
        installItem.channel?.let {
            Logger.warn {
                "InstallItem for new item of type ${installItem.remoteItem.applicationType} has channel set to ${it.channelId}"
            }
        }

        // A new channel is allocated only when the install item carries none; a preset channel is
        // logged as a warning but still used.
        val channel: LocalChannel = installItem.channel ?: locals.allocNewChannel(installItem, progress)
        // A null subscription means another action already holds this channel and application, and
        // the install is aborted before anything changes.
        val pendingLifetime = pending.subscribe(installItem, channel, progress)
            ?: errorResult(
                "Failed to install ${installItem.remoteItem.presentableFullNameAndVersion}. " +
                    "Another action is running for the same channel and application."
            )
        Logger.debug { "Installing $installItem" }

        // The channel goes into the local ordering before installing so it already has a position
        // while the install runs; updates of a superseded build keep their existing entry.
        if (!updateFromSupersededBuild) {
            settingsManager.settings.update { oldSettings ->
                oldSettings.copy(
                    ordering = oldSettings.ordering.copy(
                        local = oldSettings.ordering.local.plus(channel.toApplicationIdAndChannel())
                    )
                )
            }
        }

        val (localAfterInstall, _) =
            try {
                locals.install(installItem, channel, pendingLifetime, activationHandlers)
            } catch (t: Throwable) {
                // On a superseded-build update the ordering was not touched, so there is nothing
                // to undo before rethrowing.
                if (updateFromSupersededBuild) {
                    throw t
                }
                Logger.info { "Installation failed, removing item from ordering" }
                // Undoes the ordering entry added above so a failed install leaves no position for
                // an application that does not exist.
                settingsManager.settings.update { old: SelfSettings ->
                    old.copy(
                        ordering = old.ordering.copy(
                            local = old.ordering.local.filterNot { it == channel.toApplicationIdAndChannel() }
                        )
                    )
                }
                throw t
            }

        Logger.debug { "Application $installItem installed" }

        if (!updateFromSupersededBuild) {
            // Superseded-build updates skip the install notification, but still get the active
            // handler, post-install step and info message below.
            notifyApplication { it.onInstalled(localAfterInstall, progress) }
        }
        localApplicationsActiveHandler.onAppInstalled(localAfterInstall)
        applyPostInstallStep(localAfterInstall, progress)
        notifications.showInfoMessage(
            i18n.tr("{{toolName}} installed", "toolName" to installItem.remoteItem.presentableFullNameAndVersion)
        )

        return localAfterInstall
    }

    private fun findActivationItemByHost(
        items: List<ApplicationManagerModelLocalEntry>,
        host: String
    ): ApplicationManagerModelLocalEntry? {
        for (item in items) {
            val localItem = item.localItem
            val activation = localItem.feedItem.activation ?: continue
            val activationHosts = activation.hosts ?: continue
            for (activationHost in activationHosts) {
                if (host.equals(activationHost, true)) {
                    // An entry whose channel is still installing is skipped, so a later entry with
                    // the same host can match instead.
                    if (localItem.channel.isInstalling()) continue
                    return item
                }
            }
        }
        return null
    }

    fun getActivateApplicationByURL(uri: URI, matchHost: String, projectName: String?): ApplicationManagerModelLocalEntry {
        // The project's default application is put first so it wins the host lookup over other
        // entries with the same host, and it may appear twice in the list.
        val localItems = arrayListOf<ApplicationManagerModelLocalEntry>()
        if (projectName != null) {
            val model = modelHolder.model
            for (project in projectManager.state.value.localProjects) {
                if (project.name == projectName) {
                    val (appType, channelId) = project.defaultOpenItem
                    val projectDefaultApp = model.value.findLocalEntry(appType, channelId)
                    if (projectDefaultApp != null) {
                        localItems.add(projectDefaultApp)
                    }
                }
            }
        }
        localItems.addAll(modelHolder.model.value.localEntries)

        val directMatchItem = findActivationItemByHost(localItems, matchHost)
            ?: errorResult("No installed application found for host '$matchHost'")

        Logger.debug { "For URL $uri found: ${directMatchItem.localItem}" }
        // When the matched entry is the project's default application, it is returned without
        // checking for dominators.
        if (projectName != null && localItems[0] == directMatchItem) {
            return directMatchItem
        }

        // The application type of the matched entry is passed as the host to compare against the
        // activation host lists.
        val dominators = findDominatingActivationItem(localItems, directMatchItem.applicationType)
        if (dominators.isEmpty()) {
            return directMatchItem
        }

        // When several entries dominate, the first one found in list order is used.
        val dominator = dominators[0]
        Logger.debug { "Found dominator ${dominator.localItem}" }
        return dominator
    }

    private suspend fun removeBuild(item: LocalFeedItem, progress: ActionProgress) {
        locals.removeBuild(item, progress) { notifyApplication { it.removeBuild(item) } }
    }

    private suspend fun runUninstallAction(item: LocalFeedItem, progress: ActionProgress) {
        locals.uninstall(item, progress)
    }

    private suspend fun runCleanUpAction(installedItems: List<LocalFeedItem>, latestDirs: List<String>, progress: ActionProgress) {
        val latestDirsFiles = latestDirs.map { File(it) }
        locals.cleanUp(installedItems, progress, latestDirsFiles) { item -> notifyApplication { it.runCleanUp(item) } }
    }
}
