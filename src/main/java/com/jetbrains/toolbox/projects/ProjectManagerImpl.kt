/*
 * Keeps one combined ProjectsModel of local and remote projects in a state flow and rebuilds it
 * whenever an input changes. Each source's projects list, the dominating tool entries and the
 * project part of the settings all feed getModel. getModel merges and filters local projects,
 * fills in their VCS info from Space data on the remote projects, and sorts both lists. Rebuilds
 * run one at a time under a mutex. The published state also goes, debounced, to
 * ProjectsModelCollector.
 */
package com.jetbrains.toolbox.projects

import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.VcsInfo
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.datamodel.project.Project
import com.jetbrains.toolbox.datamodel.project.ProjectManager
import com.jetbrains.toolbox.datamodel.project.ProjectSourceUpdateReason
import com.jetbrains.toolbox.datamodel.project.ProjectsModel
import com.jetbrains.toolbox.datamodel.project.ProjectsUpdateReason
import com.jetbrains.toolbox.datamodel.project.RemoteProject
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.projects.local.IntelliJProjectSource
import com.jetbrains.toolbox.projects.local.LocalProjectsHelper.mergeAndFilter
import com.jetbrains.toolbox.projects.local.VisualStudioProjectSource
import com.jetbrains.toolbox.projects.remote.SpaceProjectSource
import com.jetbrains.toolbox.projects.remote.SpaceVcsInfoProvider

import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.tinylog.kotlin.Logger

class ProjectManagerImpl(
    private val sources: List<ProjectSource<out Project>>,
    internal val statisticsManager: StatisticsManager,
    private val spaceVcsInfoProvider: SpaceVcsInfoProvider,
    private val settingsManager: SettingsManager,
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
) : ProjectManager, CoroutineScope {

    // Must be initialized before the initial model is built
    private var dominatingItems: List<ApplicationManagerModelLocalEntry> = listOf()

    /**
     * Serializes getModel and emit, so a model built from older inputs cannot be emitted after one
     * built from newer inputs.
     */
    private val mutex = Mutex()

    /**
     * Property initializers run in declaration order, so dominatingItems above already holds its
     * empty list when this first model is built.
     */
    private val initial = getModel()

    private val _state = MutableStateFlow(initial)
    override val state: StateFlow<ProjectsModel> = _state.asStateFlow()

    init {
        sources.forEach { projectSource ->
            val reason = getReasonBySource(projectSource)
            // Each source is collected in its own coroutine. With the default SupervisorJob
            // context, one failing collector does not cancel the others.
            launch {
                projectSource.sourceUpdates(this@ProjectManagerImpl, reason)
            }
        }


        launch {
            // The collector only receives a model once 30 seconds pass with no newer one, so a
            // burst of rebuilds reaches it as a single value.
            state.debounce(30.seconds)
                .collect(
                    ProjectsModelCollector(this, this@ProjectManagerImpl)
                )
        }
    }

    private fun getReasonBySource(projectSource: ProjectSource<out Project>) = when (projectSource) {
        is IntelliJProjectSource -> ProjectsUpdateReason.INTELLIJ_PROJECTS_CHANGED
        is VisualStudioProjectSource -> ProjectsUpdateReason.VS_PROJECTS_CHANGED
        is SpaceProjectSource -> ProjectsUpdateReason.SPACE_PROJECTS_CHANGED
        else -> throw IllegalArgumentException("Unknown source: $projectSource")
    }

    private fun getModel(): ProjectsModel {
        // Takes the current snapshot of every source, so any single update rebuilds the whole
        // model.
        val projects = sources.flatMap { it.projects.value }

        val local = projects.filterIsInstance<LocalProject>()
        val remote = projects.filterIsInstance<RemoteProject>()

        // Filtering and merging apply to local projects only; remote projects just supply
        // URL-to-domain data here.
        val mergeWithSpaceProjects = mergeWithSpaceProjects(local.mergeAndFilter(settingsManager, dominatingItems), remote)

        // Local projects are ordered descending and remote ones ascending, each by its own natural
        // ordering.
        return ProjectsModel(
            mergeWithSpaceProjects.sortedDescending(), remote.sorted()
        )
    }

    private fun mergeWithSpaceProjects(localProjects: List<LocalProject>, remote: List<RemoteProject>): List<LocalProject> {
        // If two remote projects share a remoteUrl, the domain of the later one wins.
        val spaceDomainsByUrl = remote.associate { it.remoteUrl to it.domain }

        return localProjects.map { localProject ->
            val vcsInfos = localProject.vcsInfo
            val infosToUpdate =
                spaceVcsInfoProvider.provideInfosIfExist(spaceDomainsByUrl, vcsInfos).associateBy { it.remoteUrl }

            // An info the provider returned for the same remoteUrl replaces the existing one;
            // otherwise it is kept. For example, infos {A(url1), B(url2)} with provider result
            // A'(url1) become {A', B}.
            val updatedInfos = vcsInfos.map { vcsInfo ->
                val updatedInfo = infosToUpdate[vcsInfo.remoteUrl]
                updatedInfo ?: vcsInfo
            }.toSet()

            // Returns a copy, so the source's project objects are not modified.
            localProject.copy(vcsInfo = updatedInfos)
        }
    }

    internal suspend fun updateProjects(projectsUpdateReason: ProjectsUpdateReason) {
        return mutex.withLock {
            Logger.info("Projects are updated, reason: $projectsUpdateReason")
            val model = getModel()
            _state.emit(model)
        }
    }

    suspend fun setLocalDominatingItems(items: List<ApplicationManagerModelLocalEntry>) {
        // Keeps only entries whose activation has a non-empty dominates list; a null activation
        // drops the entry.
        val localDominatingItems = items.filterNot { it.localItem.feedItem.activation?.dominates.isNullOrEmpty() }
        // Rebuilds only when the filtered list actually differs, so repeated identical input does
        // nothing.
        if (dominatingItems != localDominatingItems) {
            dominatingItems = localDominatingItems
            updateProjects(ProjectsUpdateReason.DOMINATING_TOOLS_CHANGED)
        }
    }

    suspend fun onSettingsChange(oldSettings: SelfSettings, newSettings: SelfSettings) {
        // Suspends until the settings comparison and any resulting rebuild have finished.
        return coroutineScope {
            applySettingsChange(oldSettings, newSettings, this@ProjectManagerImpl)
        }
    }

    fun getProjectByVcsInfo(info: VcsInfo): LocalProject? {
        // Returns the first match in the current sorted local list, or null if no project has a
        // similar VCS info.
        return state.value.localProjects.firstOrNull { p -> p.vcsInfo.any { it.isSimilar(info) } }
    }

    override suspend fun refreshModel(reason: ProjectSourceUpdateReason) {
        sources.forEach { source ->
            source.updateRequest.emit(reason)
        }
    }
}

/**
 * Rebuilds the manager's model each time this source publishes a new projects list.
 */
private suspend fun ProjectSource<*>.sourceUpdates(manager: ProjectManagerImpl, reason: ProjectsUpdateReason) {
    // Runs for as long as the source's flow keeps emitting.
    projects.collect { manager.updateProjects(reason) }
}

/**
 * Favourite, hidden and default-IDE choices live in the settings, so a change of them rebuilds the
 * model.
 */
private suspend fun applySettingsChange(oldSettings: SelfSettings, newSettings: SelfSettings, manager: ProjectManagerImpl) {
    // Only the projects part of the settings is compared; other setting changes trigger no
    // rebuild.
    if (oldSettings.projects != newSettings.projects) {
        manager.updateProjects(ProjectsUpdateReason.SETTINGS_CHANGED)
    }
}
