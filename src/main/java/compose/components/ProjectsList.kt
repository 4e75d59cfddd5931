package compose.components

import androidx.compose.animation.core.animateIntAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.Storage
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.space
import com.jetbrains.toolbox.datamodel.SpaceServiceInstance
import com.jetbrains.toolbox.datamodel.VcsInfo
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.datamodel.project.Project
import com.jetbrains.toolbox.datamodel.project.ProjectsModel
import com.jetbrains.toolbox.datamodel.project.RemoteProject
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalServiceManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalStorageManager
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.StorageManager
import components.layout.VerticalScrollable
import compose.components.decorations.defaultTween
import compose.components.layout.getTitleIconContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import name.kropp.kotlinx.gettext.I18n
import unnamed.SECONDARY_TEXT_COLOR

private val titleSpaceIconContent = getTitleIconContent {
    SpaceIcon()
}

@Composable
fun ProjectsList(
    projectsModel: ProjectsModel,
    filter: String = "",
    lazyListState: LazyListState = rememberLazyListState(),
    locateSpaceProjectsForDomain: String? = null,
    onSpaceProjectsLocated: () -> Unit = {},
    onProjectLaunched: () -> Unit = {},
) {
    val i18n: I18n = LocalI18n.current
    val applicationManager: ApplicationManager = LocalApplicationManager.current
    val statisticsManager: StatisticsManager = LocalStatisticsManager.current
    val storageManager: StorageManager = LocalStorageManager.current
    val osIntegrationManager: OSIntegrationManager = LocalOsIntegration.current
    val storageState: State<Storage> = storageManager.storage.collectAsState()
    val scope: CoroutineScope = rememberCoroutineScope()
    val instances = LocalServiceManager.current.serviceInstances.collectAsState()

    // An empty result shows NoProjects for the filter in place of the list.
    val filteredProjects: List<Project> = projectsModel.filterAndSortByPriority(filter)

    if (filteredProjects.isEmpty()) {
        NoProjects(filter)
    } else {
        // Only local and remote projects are shown. Any other Project type in the filtered list is
        // dropped.
        val localProjects: List<LocalProject> = filteredProjects.filterIsInstance<LocalProject>()
        val spaceProjects: List<RemoteProject> = filteredProjects.filterIsInstance<RemoteProject>()

        val resettableStatesHolder: ResettableStatesHolder =
            remember { ResettableStatesHolder(scope, 3000L) }
        // Called on every composition, passing the current projectsModel.
        resettableStatesHolder.rememberResettableListState(projectsModel)

        val spaceInstances: List<SpaceServiceInstance> =
            instances.value.filterIsInstance<SpaceServiceInstance>()
        val spaceProjectsByInstanceDomain =
            spaceProjects.groupBy { it.domain }
        val spaceProjectsAvailabilityByInstanceDomain: Map<String, Boolean> =
            spaceInstances.associate { Pair(it.domain, spaceProjectsByInstanceDomain[it.domain]?.isNotEmpty() == true) }
        val favoriteProjects: List<LocalProject> = localProjects.filter { it.favorite }
        val notFavoriteProjects: List<LocalProject> = localProjects.filter { !it.favorite }
        val projectsList: MutableList<ListItem> = mutableListOf()
        val spaceInstanceDomains: List<String> = spaceInstances.map { it.domain }

        // The favourites group has no expander and is always shown in full.
        if (favoriteProjects.isNotEmpty()) {
            // Lazy column keys must be unique. Header keys ("favorites", "Local", domains) share
            // one namespace with project keys.
            projectsList.add(ListItem(key = "favorites", isHeader = true) {
                ColumnHeader(
                    title = i18n.tr("Favorites"),
                    modifier = Modifier.background(MaterialTheme.colors.surface)
                )
            })

            favoriteProjects.forEach { project ->
                val openingState: MutableState<Boolean> =
                    resettableStatesHolder.getOrPut(project, scope)
                projectsList.add(ListItem(
                    key = project.key(),
                    isHeader = false,
                    onEnter = { openingState.value = true; openProject(statisticsManager, applicationManager, scope, onProjectLaunched, project, FusEnums.UIGenerator.KEYBOARD) },
                    content = { isSelected ->
                        Project(
                            project,
                            isSelected,
                            openingState.value,
                            { openingState.value = true; openProject(statisticsManager, applicationManager, scope, onProjectLaunched, project, FusEnums.UIGenerator.MOUSE) }
                        ) {
                            ProjectBadges(project, spaceInstanceDomains, i18n)
                        }
                    }
                ))
            }
        }

        if (notFavoriteProjects.isNotEmpty()) {
            // Keyed on filter so the flag is recomputed when the filter changes. A non-empty
            // filter always expands the group. Otherwise the stored choice under "Local" applies,
            // and it defaults to expanded when nothing is stored.
            val listExpandedState: MutableState<Boolean> = remember(filter) {
                mutableStateOf(
                    if (filter.isNotEmpty()) true else storageState.value.displayProjectLists["Local"] ?: true
                )
            }
            val sizeState: State<Int> =
                animateIntAsState(if (!listExpandedState.value) 0 else notFavoriteProjects.size,
                    defaultTween(250)
                )
            // Items are only appended, so this is the header's final position in projectsList and
            // its item index in the lazy column. The toggle callback captures it to scroll back to
            // this header.
            val headerIndex: Int = projectsList.lastIndex + 1
            projectsList.add(headerIndex, ListItem(key = "Local", isHeader = true) {
                ColumnHeader(
                    title = i18n.tr("Local"),
                    modifier = Modifier.background(MaterialTheme.colors.surface),
                    showExpander = true,
                    expanded = listExpandedState.value,
                    onExpandClicked = {
                        toggleListExpandedStateAndStore(
                            listExpandedState,
                            "Local",
                            storageManager,
                            storageState,
                            lazyListState,
                            scope,
                            headerIndex
                        )
                    }
                )
            })

            // The animated count ramps between 0 and the list size over 250 ms, so rows appear or
            // disappear one by one. The bounds check matters if the list shrinks while the count
            // is still animating from a larger value.
            repeat(sizeState.value) { index ->
                if (index < notFavoriteProjects.size) {
                    val project: LocalProject = notFavoriteProjects[index]
                    val openingState: MutableState<Boolean> =
                        resettableStatesHolder.getOrPut(project, scope)
                    projectsList.add(ListItem(
                        key = project.key(),
                        onEnter = { openingState.value = true; openProject(statisticsManager, applicationManager, scope, onProjectLaunched, project, FusEnums.UIGenerator.KEYBOARD) },
                        content = { isSelected ->
                            Project(
                                project,
                                isSelected,
                                openingState.value,
                                { openingState.value = true; openProject(statisticsManager, applicationManager, scope, onProjectLaunched, project, FusEnums.UIGenerator.MOUSE) }
                            ) {
                                ProjectBadges(project, spaceInstanceDomains, i18n)
                            }
                        }
                    ))
                }
            }
        }

        val indexOfSpaceProjectsGroupToLocateState: MutableState<Int> =
            remember { mutableStateOf(-1) }
        // Iterating the grouped keys gives one header per distinct domain, even when several
        // instances share a domain.
        val spaceInstancesByDomain: Map<String, List<SpaceServiceInstance>> =
            spaceInstances.groupBy { it.domain }
        spaceInstancesByDomain.keys.forEach { domain ->
            val sortedProjects: List<RemoteProject> =
                spaceProjectsByInstanceDomain[domain]?.sortSpaceProjects(filter) ?: listOf()
            // Groups can hold several instances with the same domain. The first one's name labels
            // the header, or it is empty.
            val organizationName: String = spaceInstancesByDomain[domain]?.firstOrNull()?.name ?: ""
            // Same rule as the Local group, but the stored choice is read under the domain key.
            val listExpandedState: MutableState<Boolean> = remember(filter) {
                mutableStateOf(
                    if (filter.isNotEmpty()) true else storageState.value.displayProjectLists[domain] ?: true
                )
            }
            val listSizeState: State<Int> =
                animateIntAsState(if (listExpandedState.value) sortedProjects.size else 0,
                    defaultTween(250)
                )
            val headerIndex: Int = projectsList.lastIndex + 1
            projectsList.add(headerIndex, ListItem(key = domain, isHeader = true) {
                ColumnHeader(
                    modifier = Modifier.background(MaterialTheme.colors.surface),
                    showExpander = true,
                    expanded = listExpandedState.value,
                    onExpandClicked = {
                        toggleListExpandedStateAndStore(
                            listExpandedState,
                            domain,
                            storageManager,
                            storageState,
                            lazyListState,
                            scope,
                            headerIndex
                        )
                    }
                ) {
                    Text(organizationName)
                }
            })

            if (domain == locateSpaceProjectsForDomain) {
                // This is written during composition. Setting a new index changes the key of the
                // LaunchedEffect below, which starts the scroll.
                indexOfSpaceProjectsGroupToLocateState.value = headerIndex
            }

            val accounts: StateFlow<List<SpaceAccount>> = LocalAccountManager.current.space.accounts
            if (listExpandedState.value && spaceProjectsAvailabilityByInstanceDomain[domain] == false) {
                // The key is suffixed so it cannot collide with the header key, which is the bare
                // domain.
                projectsList.add(ListItem(key = "$domain-no-projects") {
                    CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body1.copy(color = SECONDARY_TEXT_COLOR.current)) {
                        NoSpaceProjects(
                            spaceInstances,
                            domain,
                            accounts,
                            i18n,
                            osIntegrationManager
                        )
                    }
                })
            }

            repeat(listSizeState.value) { index ->
                if (index < sortedProjects.size) {
                    val project: RemoteProject = sortedProjects[index]
                    // Counted as cloned when any local project has a VCS entry with the same
                    // remote URL. This scans every local project for each remote row.
                    val isAlreadyCloned: Boolean =
                        localProjects.any { it.vcsInfo.any { info: VcsInfo -> info.remoteUrl == project.remoteUrl } }
                    projectsList.add(ListItem(key = project.key()) { isSelected: Boolean ->
                        SpaceProject(
                            project,
                            isSelected,
                            isAlreadyCloned
                        )
                    })
                }
            }
        }

        val layoutDirection = LocalLayoutDirection.current
        // The same bottom padding goes to the scroll container and the column, so the last row
        // stays clear of DEFAULT_BLINKER_SIZE.
        val columnPadding = PaddingValues(
            bottom = DEFAULT_BLINKER_SIZE
        )
        VerticalScrollable(
            adapter = rememberScrollbarAdapter(scrollState = lazyListState),
            modifier = Modifier.fillMaxSize(),
            contentPadding = columnPadding,
            scrollbarPadding = PaddingValues(
                start = DefaultScrollbarPaddings.calculateStartPadding(layoutDirection),
                top = DefaultScrollbarPaddings.calculateTopPadding(),
                end = DefaultScrollbarPaddings.calculateEndPadding(layoutDirection),
                bottom = DefaultScrollbarPaddings.calculateBottomPadding()
            )
        ) {
            LazyColumnWithKeyboardNavigation(projectsList,
                lazyListState = lazyListState,
                isFilterActive = filter.isNotEmpty(),
                contentPadding = columnPadding
            )
        }

        // Scrolls to the header of the requested Space group, then reports it as located
        val indexToLocate: Int = indexOfSpaceProjectsGroupToLocateState.value
        // Both the target domain and the resolved header index are keys, so the effect reruns when
        // either becomes available.
        LaunchedEffect(locateSpaceProjectsForDomain, indexToLocate) {
            if (locateSpaceProjectsForDomain != null && indexOfSpaceProjectsGroupToLocateState.value > -1) {
                val animationDelay = 250L
                // Waits as long as the 250 ms group size tweens before and after scrolling. The
                // group can expand before the scroll, and the scroll can finish before the caller
                // is told.
                delay(animationDelay)
                lazyListState.animateScrollToItem(indexOfSpaceProjectsGroupToLocateState.value)
                delay(animationDelay)
                // Resetting to -1 reruns the effect, but the guard makes that run do nothing.
                indexOfSpaceProjectsGroupToLocateState.value = -1
                onSpaceProjectsLocated()
            }
        }
    }
}
