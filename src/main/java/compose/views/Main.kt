package compose.views

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.Dp

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.demo.LocalProjectManager
import com.jetbrains.toolbox.demo.LocalUpdateManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums

import components.layout.ViewTopSpacer
import compose.components.ProjectsDetectedCallout
import compose.components.ProjectsList
import compose.components.ServicesList
import compose.components.TabSwitchItemImpl
import compose.components.TabSwitchItemTitleImpl
import compose.components.ToolsList
import compose.components.decorations.focusableOnClick
import compose.jewel.HotkeyTooltip
import compose.navigation.changeTabToProjects
import compose.navigation.changeTabToServices
import compose.navigation.changeTabToTools
import compose.views.settings.components.MainTabs
import jewel.JewelTheme
import jewel.body3
import jewel.unit

import navigation.LocalNavigator
import navigation.getTitle

import unnamed.HEADER_BACKGROUND
import unnamed.APP_HORIZONTAL_PADDING
import unnamed.APP_VERTICAL_PADDING
import unnamed.DisposableShortcutSubscription

@Composable
fun Main(
    model: ModelJson,
    selfUpdates: UpdateInfo,
) {
    val projectManager = LocalProjectManager.current
    val updateManager = LocalUpdateManager.current
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    val accountManager = LocalAccountManager.current
    val enterpriseConfigManager = LocalEnterpriseConfigManager.current
    val enterpriseConfig = enterpriseConfigManager.solidConfig.collectAsState()
    val checkForUpdatesState = LocalApplicationManager.current.checkingForUpdates.collectAsState()

    val projects by projectManager.state.collectAsState()

    // Each tab has its own filter, and rememberSaveable keeps it across recreation.
    var toolFilter by rememberSaveable { mutableStateOf(TextFieldValue()) }
    var projectFilter by rememberSaveable { mutableStateOf(TextFieldValue()) }
    var serviceFilter by rememberSaveable { mutableStateOf(TextFieldValue()) }

    val toolsListScrollState = rememberScrollState()

    // A new LazyListState is created, scrolled to the top, whenever the project filter text or the
    // number of projects changes. The same keys also restore the saved position through
    // LazyListState.Saver.
    val projectsListState = rememberSaveable(projectFilter.text, projects.all().size, saver = LazyListState.Saver) {
        LazyListState()
    }

    // null means no service is being browsed. Unlike the filters, this uses remember, so it is not
    // saved across recreation.
    var browseSpaceProjectsState by remember { mutableStateOf<String?>(null) }


    // The lambda is remembered, so ToolsList gets the same instance on every recomposition. It
    // reads toolFilter through the delegated state, so it always sees the current value. It writes
    // only when the text is non-empty, which avoids a state write when there is nothing to clear.
    val emptyToolFilter = remember {
        {
            if (toolFilter.text.isNotEmpty()) {
                toolFilter = TextFieldValue("")
            }
        }
    }

    Column(modifier = Modifier.focusableOnClick(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ViewTopSpacer()

        TopAppBar(modifier = Modifier.height(6.unit),
            backgroundColor = HEADER_BACKGROUND,
            contentColor = Color.White,
            elevation = 0.unit,
            contentPadding = PaddingValues(
                0.dp,
                0.dp,
                0.dp,
                APP_VERTICAL_PADDING
            )
        ) {
            val topAppBarTextStyle = MaterialTheme.typography.body2

            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(start = APP_HORIZONTAL_PADDING)) {
                Image(
                    painter = painterResource("app-logo.svg"),
                    "Toolbox",
                    modifier = Modifier.size(110.dp, Dp.Unspecified)
                )
            }

            // weight(1f) gives this row all width left after the logo, so Arrangement.End pushes
            // the actions to the right edge.
            Row(horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxHeight()
                    .padding(end = APP_HORIZONTAL_PADDING)
                    .weight(1f)) {

                // The actions are forced to full content alpha.
                CompositionLocalProvider(LocalContentAlpha provides ContentAlpha.high) {
                    topBarActions(
                        accountManager,
                        selfUpdates,
                        i18n,
                        topAppBarTextStyle,
                        checkForUpdatesState,
                        updateManager,
                        statisticsManager,
                        navigator
                    )
                }
            }
        }


        //enterprise
        val enterpriseAccountProvider = accountManager.enterprise
        val enterpriseAuthState = enterpriseAccountProvider.authState.collectAsState()
        val activeEnterpriseAccount = enterpriseAccountProvider.activeAccount.collectAsState()

        //Show enterprise banner
        enterpriseConfig.value?.let { actualConfig ->
            Row(
                modifier = Modifier
                    .background(HEADER_BACKGROUND)
                    .fillMaxWidth()
                    .padding(
                        start = APP_HORIZONTAL_PADDING,
                        end = APP_HORIZONTAL_PADDING,
                        top = 0.unit,
                        bottom = 1.unit
                    ),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The banner sits on HEADER_BACKGROUND with white text, so the dark theme is
                // forced regardless of the app theme.
                JewelTheme(isDark = true) {
                    CompositionLocalProvider(
                        LocalTextStyle provides MaterialTheme.typography.body3,
                        LocalContentColor provides Color.White
                    ) {
                        enterpriseBanner(
                            i18n,
                            actualConfig,
                            enterpriseAuthState,
                            activeEnterpriseAccount,
                            accountManager,
                            enterpriseAccountProvider
                        )
                    }
                }
            }
        }

        // Counts tools with a pending default update, for example 2 local plus 1 manual gives 3. A
        // total of 0 becomes null below, so the Tools tab shows no badge.
        val updatesCount =
            model.local.count { it.defaultUpdate != null } + model.manual.count { it.defaultUpdate != null }


        // The key is the constant Unit, so a recomposition never asks for a new subscription. The
        // shortcut handlers keep the statisticsManager and navigator captured here.
        DisposableShortcutSubscription(Unit) {
            addShortcut(changeTabToTools) {
                statisticsManager.openToolsTab(navigator)
            }

            addShortcut(changeTabToProjects) {
                statisticsManager.openProjectsTab(navigator)
            }

            addShortcut(changeTabToServices) {
                statisticsManager.openServicesTab(navigator)
            }
        }

        // This mapping must stay in step with onFilterChange below. Every tab other than Tools and
        // Projects shares serviceFilter.
        val filter = when (navigator.mainPageTab) {
            Tab.Tools -> toolFilter
            Tab.Projects -> projectFilter
            else -> serviceFilter
        }

        // The tab order here must match the Tab ordinals. selectedTabOrdinal passes
        // navigator.mainPageTab.ordinal, and onSelectTab maps the index back through Tab.values().
        MainTabs(
            tabs = listOf(
                TabSwitchItemTitleImpl(getTitle(Tab.Tools),
                    stateTitle = updatesCount.takeIf { it > 0 }?.toString(),
                    tooltip = {
                        HotkeyTooltip(i18n.tr("Switch to tools"), changeTabToTools)
                    },
                    contentPadding = PaddingValues(0.unit)
                ) {
                    ToolsList(
                        model,
                        toolFilter.text,
                        toolsListScrollState,
                        onFocusClear = emptyToolFilter,
                        onFilterClear = emptyToolFilter
                    )
                },
                TabSwitchItemImpl(
                    title = {
                        Text(getTitle(Tab.Projects), style = it)

                        if (projects.all().isNotEmpty()) {
                            ProjectsDetectedCallout()
                        }
                    },
                    tooltip = {
                        HotkeyTooltip(i18n.tr("Switch to projects"), changeTabToProjects)
                    },
                    contentPadding = PaddingValues()
                ) {
                    ProjectsList(
                        projectsModel = projects,
                        filter = projectFilter.text,
                        listState = projectsListState,
                        browseSpaceProjects = browseSpaceProjectsState,
                        onBrowseSpaceProjectsChange = {
                            browseSpaceProjectsState = null
                        },
                        onFilterChange = { projectFilter = TextFieldValue("") }
                    )
                },
                TabSwitchItemImpl(
                    title = {
                        Text(getTitle(Tab.ManagedRemoteDevelopment), style = it)
                    },
                    tooltip = {
                        HotkeyTooltip(i18n.tr("Switch to services"), changeTabToServices)
                    },
                    contentPadding = PaddingValues()
                ) {
                    // The project filter is cleared before switching, so it cannot hide the
                    // projects of the chosen service. The browse state is set before changeTab, so
                    // the Projects tab opens with it already in place.
                    ServicesList(serviceFilter.text) { service ->
                        projectFilter = TextFieldValue("")
                        browseSpaceProjectsState = service
                        navigator.changeTab(Tab.Projects)
                    }
                }
            ),
            selectedTabOrdinal = navigator.mainPageTab.ordinal,
            filter = filter,
            onSelectTab = { index, uiGenerator ->
                statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, uiGenerator)
                navigator.changeTab(Tab.values().first { it.ordinal == index })
            },
            onFilterChange = { text ->
                when (navigator.mainPageTab) {
                    Tab.Tools -> toolFilter = text
                    Tab.Projects -> projectFilter = text
                    else -> serviceFilter = text
                }
            }
        )
    }
}

private fun shouldShowWhatsNewIcon(
    selfUpdates: UpdateInfo,
    currentFeedItem: RemoteFeedItem?,
    lastShownVersion: String?
) =
    currentFeedItem?.whatsNew != null && (lastShownVersion == null || Version(lastShownVersion) < Version(
        Build.version
    )) && !selfUpdates.updateAvailable
