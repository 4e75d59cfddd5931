/*
 * Builds the project browser and its keyboard navigation. ProjectsList filters and ranks the
 * model's projects, splits them into favorites, other local projects and one group per Space
 * domain, and flattens them into a single list of keyed ListItem rows with header rows.
 * LazyColumnWithKeyboardNavigation draws that list with sticky headers and registers Home, End,
 * Page Up/Down, arrow and Enter shortcuts. Group expansion comes from stored settings, is toggled
 * by header clicks, and is animated as a growing or shrinking row count. The selection is kept as
 * both an index and a key, and moveSelectionBy applies each move in a coroutine under one shared
 * mutex.
 */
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import com.jetbrains.toolbox.datamodel.RepoType
import jewel.unit
import compose.navigation.Navigator
import navigation.LocalNavigator
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.demo.LocalSettingsManager
import com.jetbrains.toolbox.demo.LocalThemeManager
import compose.components.layout.MiddleItem
import compose.jewel.HotkeyEffect
import compose.navigation.projectAddToFavorites
import compose.navigation.projectHide
import jewel.ImageFromDataUrl
import unnamed.DisposableShortcutSubscription
import unnamed.breakable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.getValue
import androidx.compose.ui.draw.alpha
import compose.components.layout.ItemTitle
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.material.ContentAlpha
import androidx.compose.material.Icon
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.Density
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import compose.components.layout.ItemMenu
import compose.views.MenuItemWithHotkey
import jewel.DropdownItem
import jewel.icons.Icon as JewelIcon
import jewel.icons.icon.Checkmark
import kotlinx.coroutines.flow.update
import com.intellij.psi.codeStyle.MinusculeMatcher
import com.intellij.psi.codeStyle.NameUtil
import com.jetbrains.toolbox.fus.Fus
import kotlinx.coroutines.launch
import kotlin.math.max
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalDensity
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger
import com.jetbrains.toolbox.i18n.i18n
import jewel.ButtonWithContent
import jewel.Dropdown
import jewel.NoIndication
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.ui.input.key.Key

/**
 * Title-icon content built once, when the file's top-level values are initialised, by passing a
 * SpaceIcon call to getTitleIconContent.
 */
internal val titleSpaceIconContent = getTitleIconContent {
    SpaceIcon()
}

/**
 * Shows the filtered projects as one keyboard-navigable list, or NoProjects when nothing matches.
 * Each ListItem key must be unique across the whole list, because the keys become LazyColumn item
 * keys and Compose rejects duplicates. The keys come from "favorites", "Local", each Space domain,
 * "<domain>-no-projects" and project.key(). When locateSpaceProjectsForDomain names a listed
 * domain, the list scrolls to that group's header and then calls onSpaceProjectsLocated.
 */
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
    // Collected as state, so any change to the service instances recomposes the list and rebuilds
    // the Space groups.
    val instances = LocalServiceManager.current.serviceInstances.collectAsState()

    // With an empty filter this is the model's full list in its own order. Otherwise it holds only
    // the fuzzy matches, ranked by relevance.
    val filteredProjects: List<Project> = projectsModel.filterAndSortByPriority(filter)

    if (filteredProjects.isEmpty()) {
        NoProjects(filter)
    } else {
        // Space groups are filled only from RemoteProject entries, and favorites or local rows
        // only from LocalProject entries. Any other Project subtype is matched by the filter but
        // gets no row.
        val localProjects: List<LocalProject> = filteredProjects.filterIsInstance<LocalProject>()
        val spaceProjects: List<RemoteProject> = filteredProjects.filterIsInstance<RemoteProject>()

        // remember has no keys, so one holder, built with this scope and 3000L, lasts as long as
        // ProjectsList stays in the composition.
        val resettableStatesHolder: ResettableStatesHolder =
            remember { ResettableStatesHolder(scope, 3000L) }
        // Called on every composition with the current model. Each row below then fetches its
        // opening flag from the same holder with getOrPut.
        resettableStatesHolder.rememberResettableListState(projectsModel)

        val spaceInstances: List<SpaceServiceInstance> =
            instances.value.filterIsInstance<SpaceServiceInstance>()
        val spaceProjectsByInstanceDomain =
            spaceProjects.groupBy { it.domain }
        // One entry per instance domain. The value is false when that domain has no RemoteProject
        // left after filtering. It is used at the "no projects" check to add an empty-state row.
        val spaceProjectsAvailabilityByInstanceDomain: Map<String, Boolean> =
            spaceInstances.associate { Pair(it.domain, spaceProjectsByInstanceDomain[it.domain]?.isNotEmpty() == true) }
        val favoriteProjects: List<LocalProject> = localProjects.filter { it.favorite }
        val notFavoriteProjects: List<LocalProject> = localProjects.filter { !it.favorite }
        val projectsList: MutableList<ListItem> = mutableListOf()
        val spaceInstanceDomains: List<String> = spaceInstances.map { it.domain }

        if (favoriteProjects.isNotEmpty()) {
            // Favorites have no collapse control, so their header has no click handler and their
            // rows are always added.
            projectsList.add(ListItem(key = "favorites", isHeader = true) {
                ColumnHeader(
                    title = i18n.tr("Favorites"),
                    modifier = Modifier.background(MaterialTheme.colors.surface)
                )
            })

            // Each favorite gets an opening flag from the holder. Pressing Enter sets the flag and
            // opens the project with the KEYBOARD generator. A mouse click is passed on to
            // ProjectsListOpenClick with the same flag.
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
                            ProjectsListOpenClick(project, openingState, statisticsManager, applicationManager, scope, onProjectLaunched)
                        ) {
                            // ProjectsListNameItem is built with the known Space domains and then
                            // called with the title string that Project passes to titleContent.
                            ProjectsListNameItem(project, spaceInstanceDomains, i18n)(it)
                        }
                    }
                ))
            }
        }

        if (notFavoriteProjects.isNotEmpty()) {
            // Keyed on filter, so the state is rebuilt whenever the search text changes. A
            // non-empty filter always starts the group expanded. An empty filter restores the
            // stored "Local" choice, or expanded if nothing is stored.
            val listExpandedState: MutableState<Boolean> = remember(filter) {
                mutableStateOf(
                    if (filter.isNotEmpty()) true else storageState.value.displayProjectLists["Local"] ?: true
                )
            }
            // Animates the number of visible rows, not their height. For example, collapsing 12
            // projects steps the count from 12 down to 0 over 250 ms, so rows drop off the bottom
            // of the group one at a time.
            val sizeState: State<Int> =
                animateIntAsState(if (!listExpandedState.value) 0 else notFavoriteProjects.size,
                    defaultTween(250)
                )
            // Equals the current list size, so the insert at this index is an append. The value is
            // kept so a header click can scroll back to this row.
            val headerIndex: Int = projectsList.lastIndex + 1
            projectsList.add(headerIndex, ListItem(key = "Local", isHeader = true) {
                ColumnHeader(
                    title = i18n.tr("Local"),
                    modifier = Modifier.background(MaterialTheme.colors.surface),
                    clickable = true,
                    expanded = listExpandedState.value,
                    onClick = {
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

            // The index guard covers the case where the animated count is still above the list
            // size after the group has shrunk, which would otherwise read past the end.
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
                                ProjectsListOpenClick(project, openingState, statisticsManager, applicationManager, scope, onProjectLaunched)
                            ) {
                                ProjectsListNameItem(project, spaceInstanceDomains, i18n)(it)
                            }
                        }
                    ))
                }
            }
        }

        // Holds -1 when there is no group to scroll to. Otherwise it holds the index of the header
        // row for the requested domain.
        val indexOfSpaceProjectsGroupToLocateState: MutableState<Int> =
            remember { mutableStateOf(-1) }
        val spaceInstancesByDomain: Map<String, List<SpaceServiceInstance>> =
            spaceInstances.groupBy { it.domain }
        // Several instances can share a domain; grouping gives one header per domain, in the order
        // the domains first appear in the instances.
        spaceInstancesByDomain.keys.forEach { domain ->
            val sortedProjects: List<RemoteProject> =
                spaceProjectsByInstanceDomain[domain]?.sortSpaceProjects(filter) ?: listOf()
            val organizationName: String = spaceInstancesByDomain[domain]?.firstOrNull()?.name ?: ""
            // Same rules as the "Local" group, but stored under the domain string.
            val listExpandedState: MutableState<Boolean> = remember(filter) {
                mutableStateOf(
                    if (filter.isNotEmpty()) true else storageState.value.displayProjectLists[domain] ?: true
                )
            }
            val listSizeState: State<Int> =
                animateIntAsState(if (listExpandedState.value) sortedProjects.size else 0,
                    defaultTween(250)
                )
            // As with the "Local" header, this index is the append position and is kept for
            // scrolling and for locating the group.
            val headerIndex: Int = projectsList.lastIndex + 1
            projectsList.add(headerIndex, ListItem(key = domain, isHeader = true) {
                ColumnHeader(
                    modifier = Modifier.background(MaterialTheme.colors.surface),
                    clickable = true,
                    expanded = listExpandedState.value,
                    onClick = {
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
                // Written during composition. The LaunchedEffect below reads this value as one of
                // its keys, which starts the scroll.
                indexOfSpaceProjectsGroupToLocateState.value = headerIndex
            }

            val accounts: StateFlow<List<SpaceAccount>> = LocalAccountManager.current.space.accounts
            // The empty-state row is shown only for an expanded group whose domain has no projects
            // after filtering. With a filter, a domain that has projects but none matching also
            // gets this row.
            if (listExpandedState.value && spaceProjectsAvailabilityByInstanceDomain[domain] == false) {
                projectsList.add(ListItem(key = "$domain-no-projects") {
                    CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body1.copy(color = SECONDARY_TEXT_COLOR.current)) {
                        // ProjectsListEmptyContent returns content that is invoked immediately,
                        // inside secondary-coloured body1 text.
                        ProjectsListEmptyContent(
                            spaceInstances,
                            domain,
                            accounts,
                            i18n,
                            osIntegrationManager
                        )()
                    }
                })
            }

            // Same guard as the local group: the animated count can still exceed
            // sortedProjects.size while the group is shrinking.
            repeat(listSizeState.value) { index ->
                if (index < sortedProjects.size) {
                    val project: RemoteProject = sortedProjects[index]
                    // Marked as already cloned when any entry in localProjects has a VCS remote
                    // URL equal to this project's remoteUrl. This changes the clone menu's label.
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
        // The same bottom padding is passed to the scroll container and to the LazyColumn.
        // moveSelectionBy uses it to decide whether a row is fully visible.
        val columnPadding = PaddingValues(
            bottom = DEFAULT_BLINKER_SIZE
        )
        VerticalScrollable(
            scrollbarAdapter = rememberScrollbarAdapter(scrollState = lazyListState),
            modifier = Modifier.fillMaxSize(),
            paddings = columnPadding,
            scrollbarPaddings = PaddingValues(
                start = DefaultScrollbarPaddings.calculateStartPadding(layoutDirection),
                top = DefaultScrollbarPaddings.calculateTopPadding(),
                end = DefaultScrollbarPaddings.calculateEndPadding(layoutDirection),
                bottom = DefaultScrollbarPaddings.calculateBottomPadding()
            )
        ) {
            // While searching, the first non-header row is preselected so Enter opens the best
            // match at once.
            LazyColumnWithKeyboardNavigation(projectsList,
                state = lazyListState,
                preselectFirst = filter.isNotEmpty(),
                contentPadding = columnPadding
            )
        }

        // Scrolls to the header of the requested Space group, then reports it as located
        val indexToLocate: Int = indexOfSpaceProjectsGroupToLocateState.value
        // The 250 ms pauses match the 250 ms tween that animates group row counts. Setting the
        // index back to -1 changes a key and restarts this effect, which then does nothing because
        // the check fails.
        LaunchedEffect(locateSpaceProjectsForDomain, indexToLocate) {
            if (locateSpaceProjectsForDomain != null && indexOfSpaceProjectsGroupToLocateState.value > -1) {
                val animationDelay = 250L
                delay(animationDelay)
                lazyListState.animateScrollToItem(indexOfSpaceProjectsGroupToLocateState.value)
                delay(animationDelay)
                indexOfSpaceProjectsGroupToLocateState.value = -1
                onSpaceProjectsLocated()
            }
        }
    }
}

/**
 * Gathers the domains of the Space repo providers across all VCS entries; despite its name,
 * localProjectCloneUrls holds domains. Returns true if any given domain is among them. An empty
 * spaceDomains list or no Space providers gives false.
 */
fun LocalProject.isClonedFromSpace(spaceDomains: List<String>): Boolean =
    vcsInfo
        .mapNotNull { it.repoProvider }
        .filter { it.type == RepoType.Space }
        .map { it.domain }
        .let { localProjectCloneUrls ->
            spaceDomains.any { it in localProjectCloneUrls }
        }

// Folds or unfolds a project group, stores the choice under its key and brings its header back
// into view: "Local" for the local projects, a domain for a Space organization's projects.
private fun toggleListExpandedStateAndStore(
    listExpandedState: MutableState<Boolean>,
    key: String,
    storageManager: StorageManager,
    storageState: State<Storage>,
    lazyListState: LazyListState,
    scope: CoroutineScope,
    headerIndex: Int,
) = if (key == "Local") ProjectsListToggleClick(scope, listExpandedState, storageManager, lazyListState, headerIndex, storageState)()
else ProjectsListHeaderClick(scope, listExpandedState, key, storageManager, lazyListState, headerIndex, storageState)()

/**
 * While searching, the incoming order is already the relevance order from filterAndSortByPriority,
 * so it is returned as is. Otherwise the natural order of RemoteProject applies.
 */
private fun List<RemoteProject>.sortSpaceProjects(filter: String): List<RemoteProject> {
    // We need to preserve the order when searching
    if (filter.isNotEmpty()) {
        return this
    }

    return sorted()
}

// The "Install or open an IDE" link: switches to the Tools tab and reports the switch.
private fun noProjectsLinkClick(statisticsManager: StatisticsManager, navigator: Navigator): (String) -> Unit = {
    statisticsManager.openToolsTab(navigator)
}

/**
 * Centred empty state, lifted by DefaultTabHeight at the bottom. The hint linking to IDE setup
 * appears only when no filter is active, because an active filter means the search simply found
 * nothing.
 */
@Composable
fun NoProjects(filter: String) {
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(
                bottom = DefaultTabHeight,
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = i18n.tr("No projects found"),
            style = MaterialTheme.typography.subtitle1,
        )

        if (filter.isEmpty()) {
            Spacer(modifier = Modifier.height(1.unit))
            CompositionLocalProvider(
                LocalTextStyle provides MaterialTheme.typography.body2,
            ) {
                // TaggedText turns the [link]…[/link] span into a link whose click runs
                // noProjectsLinkClick.
                TaggedText(
                    text = i18n.tr("[link]Install or open an IDE[/link] to create your first project"),
                    onLinkClick = noProjectsLinkClick(statisticsManager, navigator),
                )
            }
        }
    }
}

// Draws one project row with its icon, title, favorite action, menu and path.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Project(localProject: LocalProject, current: Boolean, opening: Boolean, onClick: () -> Unit, titleContent: @Composable (String) -> Unit) {
    val themeManager = LocalThemeManager.current
    val settingsManager = LocalSettingsManager.current
    val i18n = LocalI18n.current
    // Passed to MiddleItem, which updates it. Together with current, it decides whether the
    // favorite button is shown.
    val hovered = remember { mutableStateOf(false) }
    // remember has no keys, so the breakable path is computed once per row instance. A later
    // change to displayPath is not picked up while the row stays composed.
    val displayPath = remember { mutableStateOf(localProject.displayPath.breakable()) }
    // Only the selected row subscribes the hide shortcut. The shortcut marks this project's path
    // as hidden in settings.
    if (current) DisposableShortcutSubscription(Unit) { addShortcut(projectHide) { settingsManager.settings.update { it.markProjectHidden(localProject.path, true) } } }

    // Reading isDarkTheme as state makes the icon switch when the theme changes.
    val iconUrl = localProject.getIconUrl(themeManager.isDarkTheme().collectAsState().value)
    val modifier = if (current) Modifier.testTag("Selected") else Modifier

    // The favorite button and its hotkey appear only for the hovered or selected row, and the
    // hotkey only for the selected one. A click writes the opposite of the project's current
    // favorite flag. The menu is always shown, and the path area crossfades to the opening text
    // while opening is true.
    MiddleItem({ titleContent(localProject.name) }, modifier, onClick, current, hovered, { size -> ImageFromDataUrl(iconUrl, i18n.tr("Project icon"), Modifier.size(size)) }, null, { Row { if (hovered.value || current) { val onFavoriteClick: () -> Unit = { settingsManager.settings.update { it.markProjectFavorite(localProject.path, !localProject.favorite) } }
        val tooltipText: String = if (localProject.favorite) i18n.tr("Remove from favorites") else i18n.tr("Add to favorites")
        if (current) HotkeyEffect(projectAddToFavorites, onFavoriteClick)
        TooltipArea({ FavoriteTooltip(current,tooltipText)() }) { FavoriteIconButton(localProject, tooltipText, onFavoriteClick)() }
        Spacer(Modifier.width(0.25.unit)) }
        ProjectMenu(localProject) } }, { ProjectDescription(displayPath.value, opening) })
}

// Prefers the icon matching the theme, then any project icon, then the icon of the
// default open item (or the first open item).
fun LocalProject.getIconUrl(isDark: Boolean) = when {
    // Example: with a dark theme and only a light icon, the first two checks fail and the third
    // returns lightIconUrl. With neither icon and no open items, the result is null.
    !isDark && lightIconUrl.isNotEmpty() -> lightIconUrl
    isDark && darkIconUrl.isNotEmpty() -> darkIconUrl
    lightIconUrl.isNotEmpty() -> lightIconUrl
    darkIconUrl.isNotEmpty() -> darkIconUrl
    else -> (openItems.find { it.key == defaultOpenItemKey() }
        ?: openItems.firstOrNull())?.iconUrl
}

/**
 * Draws one Space project row, with an avatar seeded by name plus path and a clone menu as its
 * action. It has no favorite, hide or open-state handling.
 */
@Composable
fun SpaceProject(
    project: RemoteProject,
    current: Boolean,
    isAlreadyCloned: Boolean,
    onClick: (() -> Unit)? = null
) {
    val hovered = remember { mutableStateOf(false) }
    // Computed once per row instance, like the local project path.
    val displayPath by remember { mutableStateOf(project.displayPath.breakable()) }
    MiddleItem(
        title = { ItemTitle(project.name) },
        description = { Text(displayPath) },
        onClick = onClick,
        selected = current,
        hoveredState = hovered,
        icon = { size ->
            Avatar(
                name = project.name,
                seed = project.name + project.displayPath,
                size = size,
                shape = MaterialTheme.shapes.small
            )
        },
        action = {
            SpaceCloneMenu(project, isAlreadyCloned)
        }
    )
}

@Composable
private fun ProjectDescription(text: String, opening: Boolean) {
    val i18n = LocalI18n.current

    // The two alphas always aim at opposite targets, 0 and 1. The path and "Opening…" share the
    // same top-start spot in the Box and crossfade instead of shifting the layout.
    val animatedTextAlpha by animateFloatAsState(
        targetValue = if (opening) 0F else 1F,
        animationSpec = defaultTween(),
    )
    val animatedOpeningAlpha by animateFloatAsState(
        targetValue = if (opening) 1F else 0F,
        animationSpec = defaultTween(),
    )

    Box(contentAlignment = Alignment.TopStart) {
        Text(text, Modifier.alpha(animatedTextAlpha))
        Text(i18n.tr("Opening…"), Modifier.alpha(animatedOpeningAlpha))
    }
}

/**
 * Builds the actions menu, which always has hide and show-in-file-manager entries. The "Open
 * with:" section appears only when there are at least two open items.
 */
@Composable
private fun ProjectMenu(localProject: LocalProject) {
    val settingsManager = LocalSettingsManager.current
    val i18n = LocalI18n.current
    val defaultOpenItemKey = localProject.defaultOpenItemKey()

    // With one open item or none there is nothing to choose, so the section is left out entirely.
    val openWithItems = if (localProject.openItems.count() > 1) {
        listOf(
            DropdownItem.Delimiter,
            DropdownItem(i18n.tr("Open with:"), "", readOnly = true)
        ) + localProject.openItems.map { openItem ->
            val isDefault = openItem.key == defaultOpenItemKey
            // The current default is read-only, dimmed to medium alpha and marked with a
            // checkmark. Other items get an equal-sized spacer so their titles stay aligned.
            DropdownItem(openItem.key, readOnly = isDefault) {
                val alpha = if (isDefault) ContentAlpha.medium else 1f
                ImageFromDataUrl(
                    openItem.iconUrl,
                    "Icon",
                    modifier = Modifier.size(3.unit),
                    alpha = alpha
                )
                Spacer(Modifier.width(1.unit))
                Text(
                    openItem.title,
                    modifier = Modifier.requiredWidth(192.dp)
                )
                Spacer(Modifier.width(1.unit))
                val modifier = Modifier.size(2.unit)
                if (openItem.key == defaultOpenItemKey) {
                    Icon(
                        JewelIcon.Checkmark,
                        contentDescription = "Selected",
                        modifier = modifier
                    )
                } else {
                    Spacer(modifier = modifier)
                }
            }
        }
    } else emptyList()

    val osIntegrationManager = LocalOsIntegration.current
    val allItems = listOf(
        DropdownItem("hide") {
            MenuItemWithHotkey(
                i18n.tr("Hide project from {{appName}}", "appName" to "Toolbox App"),
                projectHide
            )
        },
        DropdownItem(
            i18n.tr("Show in {{fileManager}}", "fileManager" to osIntegrationManager.getFileManagerName()),
            "open"
        )
    ) + openWithItems

    ItemMenu(
        i18n.tr("Project actions"), allItems, {
        // The selected key decides the action. "hide" and "open" are fixed keys, and any other key
        // is looked up among the open items' keys.
        when (it) {
            "hide" -> settingsManager.settings.update { s ->
                s.markProjectHidden(
                    localProject.path, true
                )
            }

            "open" -> osIntegrationManager.openPath(localProject.path)
            else -> {
                // Any other key picks an open item as the project's new default
                localProject.openItems.find { oi -> oi.key == it }?.takeIf { oi ->
                    oi.key != defaultOpenItemKey
                }?.let { oi ->
                    settingsManager.settings.update { s ->
                        s.setProjectDefaultOpenItem(
                            localProject.path,
                            ApplicationIdAndChannel(
                                oi.applicationType,
                                oi.channelId
                            )
                        )
                    }
                }
            }
        }
    })
}

/**
 * Filters with a case-insensitive fuzzy matcher and ranks the results by match quality. An empty
 * filter returns all projects unchanged.
 */
private fun ProjectsModel.filterAndSortByPriority(filter: String): List<Project> {
  val all = all()
  if (filter.isEmpty()) return all

  // The leading "*" lets the pattern match anywhere in the text instead of only at its start.
  val matcher: MinusculeMatcher = NameUtil.buildMatcher("*$filter", NameUtil.MatchingCaseSensitivity.NONE)
  return all
    .filter { projectModel ->
      listOf(projectModel.name, projectModel.displayPath).any { matcher.matches(it) }
    }
    .sortedByDescending { projectModel ->
      // A match in the path weighs less than a match in the name
      val nameMatch = matcher.matchingDegree(projectModel.name)
      // Example: name degree 400 and path degree 800 give a path score of 600, so the key is 600.
      // sortedByDescending is stable, so ties keep the model's order.
      val pathMatch = matcher.matchingDegree(projectModel.displayPath) * 0.75
      max(nameMatch, pathMatch.toInt())
    }
}

/**
 * Prefixes the project key. For example, a key "abc" becomes "opening-abc".
 */
internal fun Project.openingKey() = "opening-" + key()

/**
 * The default is the first item in descending order whose application id and channel match the
 * stored default. Failing that, it is the first item in descending order, and with no open items
 * the result is "".
 */
private fun LocalProject.defaultOpenItemKey(): String {
  val sortedItems = openItems.sortedDescending()
  val defaultOpenItemKey = sortedItems.firstOrNull {
    it.applicationType == defaultOpenItem.applicationId && it.channelId == defaultOpenItem.channelId
  }?.key
  return defaultOpenItemKey ?: sortedItems.firstOrNull()?.key ?: ""
}

/**
 * Records a launch event, asks the application manager to open the project with its default open
 * item, and separately calls onProjectLaunched after 3000 ms.
 */
internal fun openProject(
  statisticsManager: StatisticsManager,
  applicationManager: ApplicationManager,
  scope: CoroutineScope,
  onProjectLaunched: () -> Unit,
  project: LocalProject,
  generator: FusEnums.UIGenerator,
) {
  // The event is logged before the open is attempted, so it is logged even when no open item is
  // found.
  statisticsManager.logger.logVararg(Fus.Counters.UI.projects) {
    action = FusEnums.UIAction.LAUNCH
    this.generator = generator
  }
  // When no open item has the default key, which includes a project with no open items, the launch
  // block returns without calling openProject.
  applicationManager.launch {
    applicationManager.openProject(
      project.path,
      project.openItems.firstOrNull { it.key == project.defaultOpenItemKey() } ?: return@launch,
      project.openItems
    )
  }
  // This timer does not wait for the open to finish or succeed. It runs in the caller's scope, so
  // it is cancelled together with that scope.
  scope.launch {
    delay(3000L)
    onProjectLaunched()
  }
}

// Handle auto scroll when keyboard navigating
internal fun moveSelectionBy(
    contentPadding: PaddingValues,
    density: Density,
    scope: CoroutineScope,
    mutex: Mutex,
    state: LazyListState,
    currentIndexState: MutableState<Int>,
    currentKeyState: MutableState<String?>,
    items: List<ListItem>,
    delta: Int,
) {
    // Both delegates read and write the shared states, so every move sees the index and key left
    // by the previous one.
    var currentIndex by currentIndexState
    var currentKey by currentKeyState
        // A zero step starts no coroutine and does not scroll.
        if (delta == 0) {
            return
        }
        // Dp padding is converted to pixels so it can be compared with layout offsets. For
        // example, 8 dp at density 2.0 gives 16 px.
        val pixelPaddingTop = (contentPadding.calculateTopPadding().value * density.density).toInt()
        val pixelPaddingBottom = (contentPadding.calculateBottomPadding().value * density.density).toInt()
        // Only allow one selection move at a time.
        scope.launch {
            // Moves queued by fast key repeats run one after another, each starting from the index
            // the previous move stored.
            mutex.withLock {
                try {
                    // -1 means no selection. For example, with 4 items, index 3 plus 5 is clamped
                    // to 3, and index 0 minus 1 gives -1.
                    currentIndex =
                        (currentIndex + delta).coerceIn(-1, items.size - 1)
                    // Skip over header items
                    while (
                        currentIndex > -1 && currentIndex < items.size - 1 &&
                        items[currentIndex].isHeader
                    ) {
                        // For items [header, A, header, B], moving down from A lands on the header
                        // at 2 and then on B at 3. Moving up from A hits the header at 0 and then
                        // -1. The loop stops at -1 and at the last index, so a header in the last
                        // position stays selected.
                        currentIndex =
                            (currentIndex + delta).coerceIn(-1, items.size - 1)
                    }
                    if (currentIndex != -1) {
                        currentKey = items[currentIndex].key
                        // Scroll to item if it's not fully visible
                        if (
                            state.layoutInfo.visibleItemsInfo
                                .none { it.index == currentIndex &&
                                it.offset >= state.layoutInfo.viewportStartOffset + pixelPaddingTop &&
                                it.offset + it.size <= state.layoutInfo.viewportEndOffset - pixelPaddingBottom
                                }
                        ) {
                            // Scrolling happens only when the row is missing from the visible
                            // items or extends past the viewport after the paddings are removed.
                            state.animateScrollToItem(currentIndex)
                        }
                    } else {
                        // We've iterated off the top
                        currentKey = null
                        // With no selection, the list returns to its top so the first header is
                        // visible again.
                        state.animateScrollToItem(0)
                    }
                } catch (t: Throwable) {
                    // Errors from the move or the scroll are logged, and the selection keeps
                    // whatever was already written.
                    Logger.error(t)
                }
            }
        }
}

/**
 * Offers every installed or manually added tool on the IntelliJ platform as a clone target for
 * this Space project. A choice starts the checkout in the chosen tool.
 */
@Composable
private fun SpaceCloneMenu(project: RemoteProject, isAlreadyCloned: Boolean) {
    val clientManager = LocalApplicationManager.current
    // Read once per composition from the manager's current state value.
    val modelJson = clientManager.state.value
    // Only tools built on the IntelliJ platform can clone a project
    val items = modelJson
        .local
        .plus(modelJson.manual)
        .map {
            // Tools without IntelliJ platform data map to null and are dropped by the following
            // mapNotNull.
            when (it.feedItem.intelliJPlatform) {
                null -> null
                else -> ToolEntryForCloning(
                    applicationIdAndChannel = ApplicationIdAndChannel(
                        it.feedItem.applicationType,
                        it.channelId
                    ),
                    name = it.name,
                    icon = it.feedItem.iconUrl
                )
            }
        }
        .mapNotNull { it }

    // The wording depends on whether a local project already uses this remote URL.
    val text = if (isAlreadyCloned) i18n.tr("Clone again with:") else i18n.tr("Clone with:")
    // The first entry is a read-only caption that carries an empty ToolEntryForCloning, since
    // every item needs a value of the dropdown's type.
    val dropdownItems = listOf(
        DropdownItem(
            text,
            ToolEntryForCloning(ApplicationIdAndChannel("", ""), "", ""),
            readOnly = true
        )
    ) + items.map { entry ->
        DropdownItem(
            entry,
            content = {
                ImageFromDataUrl(
                    entry.icon,
                    contentDescription = "Icon",
                    modifier = Modifier
                        .size(3.unit)
                )
                Spacer(
                    Modifier.width(1.unit)
                )
                Text(entry.name)
            }
        )
    }

    // Shared by the Dropdown and its button, so the button opens and closes the same menu.
    val expanded = remember { mutableStateOf(false) }

    Dropdown(
        dropdownItems,
        { depot: ToolEntryForCloning ->
            clientManager.launch {
                // The checkout runs in the application manager's coroutine, not the composition's
                // scope.
                openCheckoutInApplication(clientManager, depot, project)
            }
        },
        modifier = Modifier
            .testTag("Clone dropdown"),
        expandedState = expanded,
        anchorIndication = NoIndication,
    ) {
        // The toggle lambda is remembered against the expanded state object, so the button keeps
        // the same callback across recompositions.
        ButtonWithContent(
            remember(expanded) { { expanded.value = !expanded.value } },
            contentPadding = PaddingValues(
                start = 2.unit,
                top = 0.unit,
                end = 1.75.unit,
                bottom = 0.unit
            ),
        ) {
            Text(i18n.tr("Clone"))
        }
    }
}

// This part of the file holds the keyboard-navigation list: it keeps the current
// index and key as state, moves the selection when the shortcuts fire, and lays
// out the items, with headers shown as sticky headers.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LazyColumnWithKeyboardNavigation(
    items: List<ListItem>,
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
    preselectFirst: Boolean = false,
    contentPadding: PaddingValues = PaddingValues(),
) {
    // Density is passed to moveSelectionBy to turn the Dp content padding into pixels.
    val density = LocalDensity.current
    val currentIndexState: MutableState<Int> = remember { mutableStateOf(-1) }
    val currentKeyState: MutableState<String?> = remember { mutableStateOf(null) }
    val scope = rememberCoroutineScope()
    val mutex = remember { Mutex() }
    // Runs whenever the item list or preselectFirst changes, under the same mutex as the moves so
    // it never overlaps a move in progress.
    LaunchedEffect(items, preselectFirst) {
        mutex.withLock {
            // Selection follows the key, not the position. If the selected row's key moves from
            // index 4 to 2 after a rebuild, the index becomes 2. If the key is gone, the index
            // becomes -1 and the key is cleared.
            currentIndexState.value = items.indexOfFirst { it.key == currentKeyState.value }
            if (currentIndexState.value == -1) {
                currentKeyState.value = null
            }
            if (preselectFirst && currentIndexState.value == -1) {
                // When nothing is selected and preselection is on, the first non-header row is
                // picked. A list with only headers keeps -1.
                currentIndexState.value = items.indexOfFirst { !it.isHeader }
                if (currentIndexState.value != -1) {
                    currentKeyState.value = items[currentIndexState.value].key
                }
            }
        }
    }

    // The list is passed with the subscription, so the actions built below capture the current
    // items.
    DisposableShortcutSubscription(items) {
        addShortcut(
            key = Key.Home,
            notWithActionKey = true,
            action = MoveSelectionToTop(items, currentIndexState, contentPadding, density, scope, mutex, state, currentKeyState)
        )
        addShortcut(
            key = Key.MoveEnd,
            notWithActionKey = true,
            action = moveEndShortcutAction(items, contentPadding, density, scope, mutex, state, currentIndexState, currentKeyState)
        )
        addShortcut(
            key = Key.PageUp,
            notWithActionKey = true,
            action = MoveSelectionPageUp(items, currentIndexState, contentPadding, density, scope, mutex, state, currentKeyState)
        )
        addShortcut(
            key = Key.PageDown,
            notWithActionKey = true,
            action = pageDownShortcutAction(items, state, contentPadding, density, scope, mutex, currentIndexState, currentKeyState)
        )
        addShortcut(
            key = Key.DirectionDown,
            notWithActionKey = true,
            action = directionDownShortcutAction(items, contentPadding, density, scope, mutex, state, currentIndexState, currentKeyState)
        )
        addShortcut(
            key = Key.DirectionUp,
            notWithActionKey = true,
            action = directionUpShortcutAction(items, contentPadding, density, scope, mutex, state, currentIndexState, currentKeyState)
        )
        // Enter has no notWithActionKey restriction, unlike the navigation keys. It launches
        // EnterSelectedItem with the mutex, items and current index.
        addShortcut(
            key = Key.Enter,
            action = { scope.launch { EnterSelectedItem(mutex, items, currentIndexState)() } }
        )
    }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colors.surface),
        state = state,
        contentPadding = contentPadding
    ) {
        // The item's position in the full list, headers included, is what ItemContent compares
        // with the current index.
        items.forEachIndexed { index, listItem ->
            when {
                listItem.isHeader -> {
                    stickyHeader(key = listItem.key) { StickyHeaderContent(listItem)() }
                }
                else -> {
                    item(key = listItem.key) { ItemContent(listItem, index, currentIndexState)() }
                }
            }
        }
    }
}

// End jumps to the last item.
private fun moveEndShortcutAction(
    items: List<ListItem>,
    contentPadding: PaddingValues,
    density: Density,
    scope: CoroutineScope,
    mutex: Mutex,
    state: LazyListState,
    currentIndexState: MutableState<Int>,
    currentKeyState: MutableState<String?>,
): () -> Unit = {
    moveSelectionBy(contentPadding, density, scope, mutex, state, currentIndexState, currentKeyState, items, items.lastIndex - currentIndexState.value)
}

// Steps forward by the number of visible items, stopping at the last item.
private fun pageDownShortcutAction(
    items: List<ListItem>,
    state: LazyListState,
    contentPadding: PaddingValues,
    density: Density,
    scope: CoroutineScope,
    mutex: Mutex,
    currentIndexState: MutableState<Int>,
    currentKeyState: MutableState<String?>,
): () -> Unit = {
    val page = state.layoutInfo.visibleItemsInfo.size
    moveSelectionBy(contentPadding, density, scope, mutex, state, currentIndexState, currentKeyState, items, page.coerceAtMost(items.lastIndex - currentIndexState.value))
}

/**
 * Down moves forward by exactly one item. Headers are then skipped inside moveSelectionBy.
 */
private fun directionDownShortcutAction(
    items: List<ListItem>,
    contentPadding: PaddingValues,
    density: Density,
    scope: CoroutineScope,
    mutex: Mutex,
    state: LazyListState,
    currentIndexState: MutableState<Int>,
    currentKeyState: MutableState<String?>,
): () -> Unit = {
    moveSelectionBy(contentPadding, density, scope, mutex, state, currentIndexState, currentKeyState, items, 1)
}

/**
 * Up moves back by one item. From the first selectable row, it clears the selection and scrolls to
 * the top.
 */
private fun directionUpShortcutAction(
    items: List<ListItem>,
    contentPadding: PaddingValues,
    density: Density,
    scope: CoroutineScope,
    mutex: Mutex,
    state: LazyListState,
    currentIndexState: MutableState<Int>,
    currentKeyState: MutableState<String?>,
): () -> Unit = {
    moveSelectionBy(contentPadding, density, scope, mutex, state, currentIndexState, currentKeyState, items, -1)
}
