/*
 * Builds the app's main window in Compose: a header bar with the logo and account and update
 * controls, an optional enterprise banner, and three tabs for tools, projects and services, each
 * with its own search filter. Main reads its managers from composition locals, collects their
 * flows as State, and keeps one filter per tab. The tab strip shows the filter picked by
 * navigator.mainPageTab and writes edits back to that same filter. MainMenu builds the app menu:
 * each entry has a string key, and the selection callback maps that key to a private action
 * function run in a coroutine. The warning composables put a warning icon behind a context-help
 * tooltip, and small helpers read and write MutableState values.
 */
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
import androidx.compose.runtime.MutableState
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
import navigation.title
import unnamed.HEADER_BACKGROUND
import unnamed.APP_HORIZONTAL_PADDING
import unnamed.APP_VERTICAL_PADDING
import unnamed.DisposableShortcutSubscription
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.text.style.TextOverflow
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import compose.components.Avatar
import compose.components.decorations.SecondaryText
import androidx.compose.material.Icon
import androidx.compose.material.ripple
import androidx.compose.runtime.rememberCoroutineScope
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.demo.LocalApplicationWindow
import com.jetbrains.toolbox.demo.LocalOsIntegration
import compose.components.form.FormFields
import compose.jewel.TooltipArea
import compose.navigation.checkForUpdates
import compose.navigation.navigateToSettings
import compose.navigation.quitApp
import jewel.DropdownItem
import jewel.Dropdown
import jewel.icons.Icon
import jewel.icons.icon.ExternalLink
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import navigation.Screen
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import compose.components.Link
import unnamed.WARNING_TEXT_COLOR
import androidx.compose.foundation.layout.RowScope
import compose.components.TaggedText
import compose.components.form.ContextHelp
import compose.navigation.Hotkey
import jewel.icons.icon.Warning
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.navigation.Navigator
import compose.views.settings.SettingsTabs
import kotlin.system.exitProcess
import unnamed.REPORT_ISSUE_URL

/**
 * Renders the whole main page from the tools model and the self-update info. Everything else it
 * needs comes from composition locals and the flows it collects, so it recomposes when projects,
 * enterprise config, auth state or the update-check flag change.
 */
@Composable
fun Main(
    model: ModelJson,
    selfUpdates: UpdateInfo,
) {
    // The managers come from an enclosing provider. They are read once per composition and passed
    // down as arguments instead of being looked up again by children.
    val projectManager = LocalProjectManager.current
    val updateManager = LocalUpdateManager.current
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    val accountManager = LocalAccountManager.current
    val enterpriseConfigManager = LocalEnterpriseConfigManager.current
    // Stays as a State object. A null value means no enterprise config is present, and the banner
    // block below is then skipped entirely.
    val enterpriseConfig = enterpriseConfigManager.solidConfig.collectAsState()
    // Passed on as the State itself, not its value, so MainTopAppBar reads the current flag each
    // time it recomposes.
    val checkForUpdatesState = LocalApplicationManager.current.checkingForUpdates.collectAsState()

    // Delegated read, so each new projects model from the flow recomposes Main and the projects
    // tab.
    val projects by projectManager.state.collectAsState()

    // Each tab has its own saveable filter, so switching tabs keeps the text typed in every tab
    // instead of sharing one search box.
    var toolFilter by rememberSaveable { mutableStateOf(TextFieldValue()) }
    // The project filter is kept both as a holder and as a delegate. ClearProjectFilterAction and
    // BrowseSpaceDomainHandler are given the holder object, while Main reads and writes it through
    // projectFilter.
    val projectFilterState = rememberSaveable { mutableStateOf(TextFieldValue()) }
    var projectFilter by projectFilterState
    var serviceFilter by rememberSaveable { mutableStateOf(TextFieldValue()) }

    // Hoisted here so the same ScrollState is handed to ToolsList on every recomposition.
    val toolsListScrollState = rememberScrollState()

    // Keyed on the filter text and the project count. When either changes, a fresh LazyListState
    // starts at the first item; for example, typing "ab" after "a" changes the key and resets the
    // list. The saver keeps the position while the keys stay the same.
    val projectsListState = rememberSaveable(projectFilter.text, projects.all().size, saver = LazyListState.Saver) {
        LazyListState()
    }

    // A plain remember, not saveable. The value is read by ProjectsList as
    // locateSpaceProjectsForDomain, and the holder itself is given to both the projects and the
    // services handlers.
    val browseSpaceProjectsStateHolder = remember { mutableStateOf<String?>(null) }
    val browseSpaceProjectsState by browseSpaceProjectsStateHolder


    // Remembered with no keys, so one lambda instance is reused on every recomposition. It still
    // sees the current filter because it reads toolFilter through the state delegate, and the
    // emptiness check skips writing a new value when the filter is already blank.
    val emptyToolFilter = remember {
        {
            if (toolFilter.text.isNotEmpty()) {
                toolFilter = TextFieldValue("")
            }
        }
    }

    // Stacks, from top to bottom: the spacer, the header bar, the enterprise banner when config
    // exists, and then the tabs.
    Column(modifier = Modifier.focusableOnClick(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ViewTopSpacer()

        // The bar has no elevation, and its content padding is zero on every side except a bottom
        // inset of APP_VERTICAL_PADDING.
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
            // Read here inside the bar's scope and passed to MainTopAppBar as the text style for
            // its controls.
            val topAppBarTextStyle = MaterialTheme.typography.body2

            // The logo gets a fixed 110dp width and an unspecified height. The next row takes the
            // remaining width through weight(1f), and Arrangement.End pushes its controls to the
            // right edge.
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(start = APP_HORIZONTAL_PADDING)) {
                Image(
                    painter = painterResource("app-logo.svg"),
                    "Toolbox",
                    modifier = Modifier.size(110.dp, Dp.Unspecified)
                )
            }

            Row(horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxHeight()
                    .padding(end = APP_HORIZONTAL_PADDING)
                    .weight(1f)) {

                // Sets content alpha back to high for the controls, overriding whatever alpha the
                // bar provides to its content.
                CompositionLocalProvider(LocalContentAlpha provides ContentAlpha.high) {
                    // MainTopAppBar is called with the managers and states, and the composable it
                    // returns is invoked at once.
                    MainTopAppBar(
                        accountManager,
                        selfUpdates,
                        i18n,
                        topAppBarTextStyle,
                        checkForUpdatesState,
                        updateManager,
                        statisticsManager,
                        navigator
                    )()
                }
            }
        }


        //enterprise
        val enterpriseAccountProvider = accountManager.enterprise
        // Both flows are collected whether or not the banner is shown, and they are passed on as
        // State objects.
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
                // A dark theme with white body3 text, so the banner contents match the header
                // background it sits on.
                JewelTheme(isDark = true) {
                    CompositionLocalProvider(
                        LocalTextStyle provides MaterialTheme.typography.body3,
                        LocalContentColor provides Color.White
                    ) {
                        // Like MainTopAppBar, this builds a composable from the config, both auth
                        // states and the providers, then invokes it immediately.
                        EnterpriseAccountSection(
                            i18n,
                            actualConfig,
                            enterpriseAuthState,
                            activeEnterpriseAccount,
                            accountManager,
                            enterpriseAccountProvider
                        )()
                    }
                }
            }
        }

        // Counts the tools in the local and manual lists that have a non-null defaultUpdate. For
        // example, 2 local plus 1 manual gives 3, shown as the badge "3"; a count of 0 becomes
        // null and no badge is drawn.
        val updatesCount =
            model.local.count { it.defaultUpdate != null } + model.manual.count { it.defaultUpdate != null }


        // The tab hotkeys go through statisticsManager's openXTab methods, which receive the
        // navigator, instead of calling the navigator directly.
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

        // Tools shows the tool filter, Projects shows the project filter, and any other tab shows
        // the service filter. onFilterChange below uses the same mapping, so the two must be
        // changed together.
        val filter = when (navigator.mainPageTab) {
            Tab.Tools -> toolFilter
            Tab.Projects -> projectFilter
            else -> serviceFilter
        }

        // Each item's position in this list must equal its Tab ordinal. selectedTabIndex is
        // navigator.mainPageTab.ordinal, and onTabChange finds the Tab whose ordinal equals the
        // clicked index, so reordering the list would select the wrong tab.
        MainTabs(
            items = listOf(
                TabSwitchItemTitleImpl(Tab.Tools.title,
                    badge = updatesCount.takeIf { it > 0 }?.toString(),
                    tooltip = {
                        HotkeyTooltip(i18n.tr("Switch to tools"), changeTabToTools)
                    },
                    scrollable = false,
                    contentPadding = PaddingValues(0.unit)
                ) {
                    // Launching or starting the install of a tool clears the tool filter through
                    // emptyToolFilter.
                    ToolsList(
                        model,
                        toolFilter.text,
                        toolsListScrollState,
                        onToolLaunched = emptyToolFilter,
                        onToolInstalling = emptyToolFilter
                    )
                },
                TabSwitchItemImpl(
                    title = {
                        Text(Tab.Projects.title, style = it)

                        if (projects.all().isNotEmpty()) {
                            // The callout is added to the tab title only when the projects model
                            // has at least one project.
                            ProjectsDetectedCallout()
                        }
                    },
                    tooltip = {
                        HotkeyTooltip(i18n.tr("Switch to projects"), changeTabToProjects)
                    },
                    scrollable = false,
                    contentPadding = PaddingValues()
                ) {
                    // ProjectsList receives the current filter text and the hoisted list state.
                    // Its callbacks are built around the browse and project-filter holders.
                    ProjectsList(
                        projectsModel = projects,
                        filter = projectFilter.text,
                        lazyListState = projectsListState,
                        locateSpaceProjectsForDomain = browseSpaceProjectsState,
                        onSpaceProjectsLocated = ClearBrowseSpaceProjectsAction(browseSpaceProjectsStateHolder),
                        onProjectLaunched = ClearProjectFilterAction(projectFilterState)
                    )
                },
                TabSwitchItemImpl(
                    title = ComposableSingletonsMain.servicesTabTitle,
                    tooltip = {
                        HotkeyTooltip(i18n.tr("Switch to services"), changeTabToServices)
                    },
                    scrollable = false,
                    contentPadding = PaddingValues()
                ) {
                    // The handler is given the navigator and both holders that the projects tab
                    // reads from.
                    ServicesList(serviceFilter.text, BrowseSpaceDomainHandler(navigator, projectFilterState, browseSpaceProjectsStateHolder))
                }
            ),
            selectedTabIndex = navigator.mainPageTab.ordinal,
            filter = filter,
            onTabChange = { index, uiGenerator ->
                statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, uiGenerator)
                navigator.changeTab(Tab.values().first { it.ordinal == index })
            },
            onFilterChange = { text ->
                when (navigator.mainPageTab) {
                    // An edit is stored in the filter of whichever tab is selected at that moment.
                    Tab.Tools -> toolFilter = text
                    Tab.Projects -> projectFilter = text
                    else -> serviceFilter = text
                }
            }
        )
    }
}

/**
 * True only when the feed item has a whatsNew entry, no self-update is available, and either no
 * version was shown yet or the last shown version compares lower than Build.version. A null feed
 * item gives false; an available update gives false even when the other conditions hold.
 */
internal fun shouldShowWhatsNewIcon(
    selfUpdates: UpdateInfo,
    currentFeedItem: RemoteFeedItem?,
    lastShownVersion: String?
) =
    currentFeedItem?.whatsNew != null && (lastShownVersion == null || Version(lastShownVersion) < Version(
        Build.version
    )) && !selfUpdates.updateAvailable

// Draws one account entry: the avatar, the account's name and the email address, laid out in a row.
// The name falls back to the email address when the account has no full name.

@Composable
private fun AccountDropdownItem(account: JetBrainsAccount) {
    val email = account.email
    val title = if (account.fullName.isEmpty()) email else account.fullName
    // The avatar size also sets the height of the two text rows, half each. With 4.unit, the name
    // row and the email row are 2.unit each, so together they span the avatar.
    val avatarSize = 4.unit

    Row(verticalAlignment = Alignment.Top) {
        Avatar(title, seed = email, size = avatarSize)

        Spacer(modifier = Modifier.width(1.5.unit))

        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The name is top-aligned and the email bottom-aligned below, so they line up with the
            // avatar's top and bottom edges.
            Row(verticalAlignment = Alignment.Top, modifier = Modifier.height(avatarSize / 2)) {
                Text(title, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            Row(verticalAlignment = Alignment.Bottom, modifier = Modifier.height(avatarSize / 2)) {
                SecondaryText(
                    email,
                    style = MaterialTheme.typography.body3,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * Each entry carries a string key, and the selection callback switches on that key. A key added to
 * the list also needs a matching branch in the when, or choosing it does nothing.
 */
@Composable
fun MainMenu() {

  val jba = LocalAccountManager.current.jba
  val nav = LocalNavigator.current
  val applicationManager = LocalApplicationManager.current
  val statisticsManager = LocalStatisticsManager.current
  val osIntegration = LocalOsIntegration.current
  val applicationWindow = LocalApplicationWindow.current
  val i18n = LocalI18n.current
  // Tied to this composable, so any coroutine launched here is cancelled when the menu leaves
  // composition.
  val coroScope = rememberCoroutineScope()

  // A null account gets the login entry; a logged-in user gets the account entry.
  val account = jba.activeAccount.collectAsState().value
  Dropdown(
    listOf(
      // logged out users get a login entry, logged in users their account
      if (account == null)
        DropdownItem("login") {
          Text(i18n.tr("Log in"))
          Spacer(Modifier.width(0.25.unit))
          Icon(
            Icon.ExternalLink,
            contentDescription = "Opens in browser",
            modifier = Modifier.size(2.unit)
          )
        }
      else
        DropdownItem("account") {
          AccountDropdownItem(account)
        },

      // divider
      DropdownItem.Delimiter,


      DropdownItem("updates") {
        MenuItemWithHotkey(
          i18n.tr("Check for updates"),
          checkForUpdates
        )
      },

      DropdownItem("settings") {
        MenuItemWithHotkey(
          i18n.tr("Settings"),
          navigateToSettings
        )
      },
      DropdownItem(
        i18n.tr("About"),
        "about"
      ),
      DropdownItem("faq") {
        Text(i18n.tr("FAQ"))
        Spacer(Modifier.width(0.25.unit))
        Icon(
          Icon.ExternalLink,
          contentDescription = "Opens in browser",
          modifier = Modifier.size(2.unit)
        )
      },

      // divider
      DropdownItem.Delimiter,

      DropdownItem("quit") {
        MenuItemWithHotkey(
          i18n.tr("Quit"),
          quitApp
        )
      }
    ),
    {
      // Several entries run on Dispatchers.IO in the menu's scope. "updates" runs in
      // applicationManager's scope and "login" runs in jba's scope, because both objects are used
      // as coroutine scopes.
      when (it) {
        "account" -> coroScope.launch(Dispatchers.IO) {
          accountSelected(statisticsManager, nav)
        }

        "updates" -> applicationManager.launch {
          updatesSelected(applicationManager)
        }

        "faq" -> {
          // The website-open counter is logged synchronously before the URL is opened in the
          // background.
          statisticsManager.logger.logVararg(Fus.Counters.UI.toolOpenWebsite, MainMenuToolActionLogger)
          coroScope.launch(Dispatchers.IO) {
            faqSelected(osIntegration)
          }
        }

        "quit" -> {
          // The window is hidden before the suspend report starts, so it disappears at once. The
          // process only exits after reportStatistics returns.
          applicationWindow.window?.isVisible = false
          coroScope.launch {
            quitSelected(statisticsManager)
          }
        }

        "about" -> coroScope.launch(Dispatchers.IO) {
          aboutSelected(statisticsManager, nav)
        }

        "login" -> {
          // Navigation does not wait for the login coroutine. Settings opens right away with the
          // account field highlighted and navigateBackOnLogin set.
          jba.launch {
            loginSelected(statisticsManager, jba)
          }
          nav.navigate(Screen.Settings(initialHighlightedField = FormFields.Account, navigateBackOnLogin = true))
        }

        "settings" -> coroScope.launch(Dispatchers.IO) {
          settingsSelected(statisticsManager, nav)
        }
      }
    },
    anchorIndication = ripple(false, 1.5.unit),
    anchor = {
      TooltipArea(
        tooltipText = i18n.tr("{{appName}} menu", "appName" to "Toolbox App")
      ) {
        // MainMenuIcon returns a composable, which is invoked here as the anchor's content.
        MainMenuIcon(i18n)()
      }
    }
  )
}

/**
 * Shows a warning icon whose tooltip names the company from the config, followed by a Log in link
 * that starts the enterprise login. The tooltip's open state is local to each instance and is lost
 * when it leaves composition.
 */
@Composable
internal fun EnterpriseAuthenticationWarning(
    actualConfig: TbeMachineConfig,
    iconTint: Color = WARNING_TEXT_COLOR.current,
) {
    var expandedState by remember { mutableStateOf(false) }
    val accountManager = LocalAccountManager.current
    val enterpriseAccountProvider = accountManager.enterprise
    val i18n = LocalI18n.current
    AuthenticationWarning(
        expandedState,
        { expandedState = true },
        { expandedState = false },
        iconTint,
    ) {
        Column {
            Text(
                i18n.tr(
                    "Log in to use IDEs, plugins, and configurations approved by {{companyName}}.",
                    "companyName" to actualConfig.companyName,
                )
            )
        }
    }
    // The function emits its icon, this spacer and the link without a wrapping container, so the
    // caller's layout arranges all three.
    Spacer(Modifier.width(1.unit))
    Link(
        i18n.tr("Log in"),
        onClick = {
            // the account manager is the coroutine scope the login runs in
            accountManager.launch {
                enterpriseAccountProvider.initiateLogin(actualConfig)
            }
        },
    )
}

/**
 * Both texts align on their baseline. The label's weight of 1f takes the free width, which pushes
 * the hotkey text to the end of the row.
 */
@Composable
fun RowScope.MenuItemWithHotkey(text: String, hotkey: Hotkey) {
    Text(text, Modifier.alignByBaseline().weight(1f))
    Spacer(Modifier.width(2.unit))
    SecondaryText(hotkey.toString(), Modifier.alignByBaseline())
}

/**
 * The caller owns the expanded state and changes it through the two callbacks. The tooltip uses
 * whatever text style is current where this is called.
 */
@Composable
private fun AuthenticationWarning(
    expanded: Boolean,
    onOpenRequest: () -> Unit,
    onDismissRequest: () -> Unit,
    iconTint: Color = WARNING_TEXT_COLOR.current,
    tooltip: @Composable () -> Unit
) {
    val i18n = LocalI18n.current
    ContextHelp(
        expanded, onOpenRequest, onDismissRequest, tooltip,
        tooltipStyle = LocalTextStyle.current,
    ) {
        jewel.Icon(
            Icon.Warning,
            i18n.tr("Authentication warning"),
            2.25.unit,
            3.unit,
            tint = iconTint,
        )
    }
}

/**
 * Uses the same warning icon, but with a session-expired message. The state holder is kept as an
 * object so JbaWarningDismissHandler, built from the provider and that holder, can be given it as
 * the link handler.
 */
@Composable
internal fun JbaAuthenticationWarning(iconTint: Color = WARNING_TEXT_COLOR.current) {
    val accountManager = LocalAccountManager.current
    val jba = accountManager.jba
    val i18n = LocalI18n.current
    val showTooltipState = remember { mutableStateOf(false) }
    var showTooltip by showTooltipState
    AuthenticationWarning(
        expanded = showTooltip,
        onOpenRequest = { showTooltip = true },
        onDismissRequest = { showTooltip = false },
        iconTint = iconTint, tooltip = {
            TaggedText(
                text = i18n.tr("Your session has expired.\nPlease [url]log in[/url] again."),
                onLinkClick = JbaWarningDismissHandler(jba, showTooltipState),
            )
        },
    )
}

// The menu's actions, run in a coroutine when their entry is chosen.

private fun accountSelected(statisticsManager: StatisticsManager, nav: Navigator) {
    // Logs a mouse-driven open of the settings tab, then navigates to Settings with the account
    // field highlighted.
    statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
        action = FusEnums.UIAction.OPEN
        generator = FusEnums.UIGenerator.MOUSE
        tab = FusEnums.UITab.SETTINGS
    }
    nav.navigate(Screen.Settings(initialHighlightedField = FormFields.Account))
}

private suspend fun updatesSelected(applicationManager: ApplicationManager) {
    // Asks for a refresh of the applications list, tagged as a user request.
    applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
}

private fun faqSelected(osIntegration: OSIntegrationManager) {
    // The FAQ entry opens REPORT_ISSUE_URL through the OS integration.
    osIntegration.openUrl(REPORT_ISSUE_URL)
}

private suspend fun quitSelected(statisticsManager: StatisticsManager) {
    // Statistics are reported first, because exitProcess(0) ends the process and never returns.
    statisticsManager.reportStatistics()
    exitProcess(0)
}

private fun aboutSelected(statisticsManager: StatisticsManager, nav: Navigator) {
    // Logs the same counter as the settings entries but with the ABOUT tab, then opens Settings on
    // its About tab.
    statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
        action = FusEnums.UIAction.OPEN
        generator = FusEnums.UIGenerator.MOUSE
        tab = FusEnums.UITab.ABOUT
    }
    nav.navigate(Screen.Settings(SettingsTabs.About))
}

private fun loginSelected(statisticsManager: StatisticsManager, jba: JetBrainsAccountProvider) {
    // The login is logged before it is started.
    statisticsManager.logLogin()
    jba.initiateLogin()
}

private fun settingsSelected(statisticsManager: StatisticsManager, nav: Navigator) {
    // Logs a settings open, then navigates to Settings with the default arguments.
    statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
        action = FusEnums.UIAction.OPEN
        generator = FusEnums.UIGenerator.MOUSE
        tab = FusEnums.UITab.SETTINGS
    }
    nav.navigate(Screen.Settings())
}

/**
 * These helpers each read or write a holder's value directly. Writing a MutableState recomposes
 * any composable that read that value.
 */
private fun readServiceFilter(serviceFilter: MutableState<TextFieldValue>): TextFieldValue =
    serviceFilter.value

private fun writeServiceFilter(
    serviceFilter: MutableState<TextFieldValue>,
    value: TextFieldValue
) {
    serviceFilter.value = value
}

private fun readBrowseSpaceProjectsState(browseSpaceProjectsState: MutableState<String>): String =
    browseSpaceProjectsState.value

private fun writeBrowseSpaceProjectsState(
    browseSpaceProjectsState: MutableState<String>,
    value: String
) {
    browseSpaceProjectsState.value = value
}

/**
 * The expanded flag is read or written on whatever holder is passed in. The Jba and enterprise
 * variants do the same thing on different holders.
 */
private fun readJbaExpanded(expandedState: MutableState<Boolean>): Boolean =
    expandedState.value

private fun writeJbaExpanded(expandedState: MutableState<Boolean>, value: Boolean) {
    expandedState.value = value
}

private fun readEnterpriseExpanded(expandedState: MutableState<Boolean>): Boolean =
    expandedState.value

private fun writeEnterpriseExpanded(expandedState: MutableState<Boolean>, value: Boolean) {
    expandedState.value = value
}
