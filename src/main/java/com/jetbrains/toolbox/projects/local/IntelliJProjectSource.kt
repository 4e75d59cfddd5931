/*
 * Collects recent projects of IntelliJ-based IDEs, both for installed versions and for
 * not-installed remote versions, by reading each IDE's recent-projects files and reparsing a file
 * only when it changed since it was cached. The init block passes every model from the holder to
 * emitProjectSourceUpdate and then starts updating. getProjects reads the current model, grows two
 * config-directory maps that persist across calls, and runs local and remote items through
 * findItemsProjects, which gets candidate files from getConfigPaths. projectsUpdateReason compares
 * against the entries stored by its previous call and then overwrites them, so each result depends
 * on the call before it.
 */
package com.jetbrains.toolbox.projects.local

import com.jetbrains.toolbox.ApplicationManagerModel
import com.jetbrains.toolbox.ApplicationManagerModelHolder
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.ProjectCache
import com.jetbrains.toolbox.ProjectCacheItem
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry
import com.jetbrains.toolbox.datamodel.IntelliJConfiguration
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.datamodel.project.ProjectSourceUpdateReason
import com.jetbrains.toolbox.projects.ProjectSource
import com.jetbrains.toolbox.projects.SerializedFileManager
import com.jetbrains.toolbox.projects.local.IntellijProjectSourceHelper.detectProjectsFromFile
import com.jetbrains.toolbox.projects.local.IntellijProjectSourceHelper.getConfigUserLocationPath
import com.jetbrains.toolbox.projects.local.IntellijProjectSourceHelper.getDefaultConfigDirs
import com.jetbrains.toolbox.projects.local.IntellijProjectSourceHelper.getGuessedConfigDirs
import com.jetbrains.toolbox.projects.local.IntellijProjectSourceHelper.getOpenItem
import com.jetbrains.toolbox.projects.local.IntellijProjectSourceHelper.getRemoteFeedItem
import com.jetbrains.toolbox.projects.local.IntellijProjectSourceHelper.mergeWith
import com.jetbrains.toolbox.projects.local.LocalProjectsHelper.mergeProjects
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class IntelliJProjectSource(
    private val modelHolder: ApplicationManagerModelHolder,
    private val cache: ProjectCache,
    private val osIntegrationManager: OSIntegrationManager,
    private val filterDelay: Duration = 10.seconds,
    fileManager: SerializedFileManager<List<LocalProject>>,
    context: CoroutineContext = SupervisorJob() + Dispatchers.IO
) : ProjectSource<LocalProject>(fileManager, 500.milliseconds, context) {
    /**
     * Snapshot of the model entries from the last projectsUpdateReason call; because they start
     * empty, the first model with local entries reports LOCAL_TOOLS_CHANGED.
     */
    private var localEntries: List<ApplicationManagerModelLocalEntry> = emptyList()
    private var remoteEntries: List<ApplicationManagerModelRemoteEntry> = emptyList()

    /**
     * Both maps are keyed by application type. They are merged into on every getProjects call,
     * never cleared in this class, and read by getConfigPaths.
     */
    private val defaultConfigDirs = mutableMapOf<String, MutableSet<String>>()
    private val guessedConfigPaths = mutableMapOf<String, MutableSet<String>>()

    init {
        launch {
            // collectLatest cancels the handling of a model still in progress when a newer one
            // arrives.
            modelHolder.model.collectLatest { model ->
                emitProjectSourceUpdate(model)
            }
        }
        startUpdating()
    }

    override fun getFilter(): LocalSourceFilter {
        // The filter gets a snapshot of the current projects; its callback asks for a refresh with
        // LOCAL_TOOLS_EMPTY.
        return LocalSourceFilter(projects = projects.value, modelHolder = modelHolder, delay = filterDelay) {
            updateRequest.emit(ProjectSourceUpdateReason.LOCAL_TOOLS_EMPTY)
        }
    }

    internal fun projectsUpdateReason(model: ApplicationManagerModel): ProjectSourceUpdateReason {
        // Local changes take precedence: if both lists changed, only LOCAL_TOOLS_CHANGED is
        // reported, and an identical model yields UNKNOWN_REASON.
        val updateReason = when {
            localEntries != model.localEntries -> ProjectSourceUpdateReason.LOCAL_TOOLS_CHANGED

            remoteEntries != model.remoteEntries -> ProjectSourceUpdateReason.REMOTE_TOOLS_CHANGED

            else -> ProjectSourceUpdateReason.UNKNOWN_REASON
        }

        // The stored entries must be replaced only after the comparison, or every call would
        // report UNKNOWN_REASON.
        localEntries = model.localEntries
        remoteEntries = model.remoteEntries
        return updateReason
    }

    override suspend fun getProjects(): List<LocalProject> {
        val model = modelHolder.model.value

        val dataLocations = HashMap<String, MutableList<String>>()
        val customNames = mutableMapOf<String, String>()

        // Entries still installing are skipped. Custom names are keyed by install dir, and data
        // locations are grouped by type, so two installs of one type that both set a dataLocation
        // give a list of two paths.
        val localItems = model.localEntries.filterNot { it.isInstalling }.map {
            val customName = it.customName
            if (customName.isNotEmpty()) {
                customNames[it.localItem.installDir] = customName
            }
            val userLocation = it.settingsModel.intellij?.dataLocation
            if (!userLocation.isNullOrEmpty()) {
                dataLocations.computeIfAbsent(it.rootItem.applicationType) { mutableListOf() }.add(userLocation)
            }
            it.localItem
        }

        val remoteFeed = model.remoteEntries
        // The maps must be filled before findItemsProjects runs, since getConfigPaths reads them.
        defaultConfigDirs.mergeWith(getDefaultConfigDirs(localItems, remoteFeed))
        guessedConfigPaths.mergeWith(getGuessedConfigDirs(localItems, remoteFeed, osIntegrationManager))

        // We also handle projects from /not installed/ remote versions of IDEs we can guess items were created with
        val remoteItems = getFilteredRemoteItems(localItems, remoteFeed)

        Logger.info("Detecting recent projects")
        // A throw here drops the results for both local and remote items; failures for a single
        // item are already caught inside findItemsProjects.
        val projects = try {
            findItemsProjects(localItems, dataLocations, customNames) + findItemsProjects(remoteItems, dataLocations)
        } catch (t: Throwable) {
            Logger.error(t, "Failed to find projects")
            emptyList()
        }

        return projects.mergeProjects()
    }

    /**
     * Filter out remoteFeed items for IDE of type we already have some installation for (doesn't matter channel/build)
     */
    private fun getFilteredRemoteItems(
        localItems: List<LocalFeedItem>,
        remoteFeed: List<ApplicationManagerModelRemoteEntry>
    ): List<RemoteFeedItem> {
        // Seeded with the local types, and each remote type is added after its check. Example:
        // local type A, remote A, B, B gives only the first B.
        val addedApplicationType = mutableSetOf<String>()
        val remoteItems = mutableListOf<RemoteFeedItem>()

        localItems.asSequence().map { it.applicationType }.forEach { addedApplicationType.add(it) }

        remoteFeed.asSequence().forEach {
            if (!addedApplicationType.contains(it.applicationType)) {
                remoteItems.add(it.rootItem)
            }
            addedApplicationType.add(it.applicationType)
        }

        return remoteItems
    }

    /**
     * Reified T lets getRemoteFeedItem and the LocalFeedItem check work for both local and remote
     * items. Items without intelliJPlatform are skipped, and remote items get no custom names.
     */
    private inline fun <reified T> findItemsProjects(
        items: List<T>,
        dataLocations: Map<String, MutableList<String>>,
        customNames: Map<String, String> = mapOf()
    ): List<LocalProject> {
        val result = mutableListOf<LocalProject>()
        items.forEach { item ->
            val remoteFeedItem = getRemoteFeedItem(item)
            val intelliJPlatform = remoteFeedItem.intelliJPlatform ?: return@forEach
            try {
                intelliJPlatform.config.forEach { config ->
                    val paths = getConfigPaths(remoteFeedItem, config, dataLocations)
                    val customName = if (item is LocalFeedItem) {
                        customNames[item.installDir] ?: ""
                    } else ""

                    // Paths whose files do not exist are dropped, including user data locations
                    // that getConfigPaths did not check.
                    paths.map { File(it) }.filter { it.exists() }.map { file ->
                        val filePath = file.absolutePath
                        // Reparse the file when it isn't cached yet or was modified after it was cached
                        if (!cache.cached(filePath) || cache.lastModified(filePath) < file.lastModified()) {
                            cache.update(
                                filePath, ProjectCacheItem(detectProjectsFromFile(config, file), file.lastModified())
                            )
                        }
                        // Each cached project gets this item's open item appended, so a file
                        // shared by two items yields two copies, which mergeProjects later
                        // combines.
                        val recentProjects = cache.getProjects(filePath).map { project ->
                            project.copy(
                                openItems = project.openItems + getOpenItem(item, customName, project.lastModified)
                            )
                        }
                        result.addAll(recentProjects)
                    }
                }
            } catch (t: Throwable) {
                // Projects already added from earlier configs of this item stay in the result.
                Logger.warn(t, "Error during processing $item")
            }
        }
        return result
    }

    private fun getConfigPaths(
        remoteFeedItem: RemoteFeedItem,
        config: IntelliJConfiguration,
        dataLocations: Map<String, List<String>>
    ): List<String> {
        val applicationType = remoteFeedItem.applicationType
        // Paths come in this order: guessed paths, then existing default-dir paths under options
        // with the config's filename, then user data locations. Guessed paths are used as stored,
        // without adding a filename.
        val paths = guessedConfigPaths[applicationType]?.toMutableList() ?: mutableListOf()
        defaultConfigDirs[applicationType]?.let { configDirs ->
            paths.addAll(configDirs.map { File(it) / "options" / config.recentProjectsFilename }
                .filter { it.exists() }.map { it.absolutePath })
        }
        dataLocations[applicationType]?.let { dataDirs ->
            paths.addAll(dataDirs.map { getConfigUserLocationPath(config, it) })
        }
        return paths
    }
}
