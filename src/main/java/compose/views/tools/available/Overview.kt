/*
 * Shows a remote tool in two tabs, an overview and a versions grid, with an install footer. The
 * footer appears only on the overview tab while the feed build is not installed. The composable
 * reads its managers and translations from composition locals and collects the application
 * manager's state, so install progress triggers recomposition. Install clicks from the footer and
 * from the grid, and each tab switch, are logged to the availableTools counter through small
 * function objects that fill in the event fields.
 */
package compose.views.tools.available

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.datamodel.Freshness
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalStorageManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums

import components.layout.View

import compose.components.TabSwitch
import compose.components.TabSwitchItemTitleImpl
import compose.components.ToolVersionsGrid
import compose.views.tools.available.components.ToolInstallFooter
import compose.views.tools.available.components.ToolOverview

import jewel.unit

import unnamed.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import androidx.compose.runtime.State

/**
 * The default selectedTab is remembered, so a caller that omits it keeps the chosen tab across
 * recompositions.
 */
@Composable
fun Overview(
    tool: ApplicationManagerModelRemoteEntryModel,
    selectedTab: MutableState<ToolOverviewTabs> = remember { mutableStateOf(ToolOverviewTabs.Overview) },
) {
    val applicationManager = LocalApplicationManager.current
    val storageManager = LocalStorageManager.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current

    val state by applicationManager.state.collectAsState()
    // Null when the state holds no local entry matching this tool; a null entry counts as no
    // install in progress.
    val installingTool = state.matchLocalEntry(tool)
    // True only with no install running and an installed build equal to the feed build: for
    // example, installed builds ["1.0"], feed build "1.0" and null progress give true, which hides
    // the footer. The value is rebuilt only when progress or the installed build count changes.
    val alreadyInstalled = remember(installingTool?.progress, tool.installedBuilds.size) { mutableStateOf(installingTool?.progress == null && tool.installedBuilds.any { it == tool.feedItem.build }) }
    val footerVisible = selectedTab.value == ToolOverviewTabs.Overview && !alreadyInstalled.value

    View(
        footerVisible = footerVisible,
        footerContent = {
            ToolInstallFooter(
                tool,
                onInstallEvent = InstallToolAction(
                    tool,
                    statisticsManager
                )
            )
        },
        contentPaddings = PaddingValues(0.unit),
        contentScrollable = false,
    ) {
        // The tab list order must match the ToolOverviewTabs ordinals, because the selected index
        // comes from an ordinal and onSwitch maps the index back through values().
        TabSwitch(
            listOf(
                TabSwitchItemTitleImpl(
                    i18n.tr("Overview")
                ) {
                    ToolOverview(tool, modifier = Modifier.padding(horizontal = APP_HORIZONTAL_PADDING))
                },
                TabSwitchItemTitleImpl(
                    i18n.tr("Versions"),
                ) {
                    // Unlike the footer, which always reports a mouse click from TOOL_OVERVIEW,
                    // these events take their generator from the grid and report TOOL_VERSIONS as
                    // the source.
                    ToolVersionsGrid(
                        tool,
                        onItemInstall = { availableVersion, generator ->
                            statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools) {
                                action = FusEnums.UIAction.INSTALL
                                this.generator = generator
                                this.tool = availableVersion.applicationType
                                source = FusEnums.UISource.TOOL_VERSIONS
                                build = availableVersion.build
                            }
                        }
                    )
                }
            ), selectedTab.value.ordinal,
            onSwitch = { tabIndex, _ ->
                selectedTab.value = ToolOverviewTabs.values()[tabIndex]
                statisticsManager.logger.logVararg(
                    Fus.Counters.UI.availableTools,
                    TabSwitchLog(selectedTab)
                )
            }
        )
    }
    // Marks a tool that has never been installed as explored once its overview is shown
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once when Overview enters composition and does not run again
        // if a different tool is passed later.
        if (tool.installedBuilds.isEmpty())
            storageManager.setToolFreshness(
                tool.feedItem.applicationType,
                tool.feedItem.launched,
                Freshness.Explored
            )
    }
}

/**
 * Logs the Install click of the overview footer; the footer starts the install itself.
 */
private class InstallToolAction(
    private val tool: ApplicationManagerModelRemoteEntryModel,
    private val statisticsManager: StatisticsManager,
) : () -> Unit {
    override fun invoke() {
        // Each click creates a fresh logger from the current feed item.
        statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools, InstallFeedItemLogger(tool.feedItem))
    }
}

/**
 * Fills the tab switch event with the tab now shown.
 */
private class TabSwitchLog(private val selectedTab: State<ToolOverviewTabs>) : (FusFieldDescriptions.UIToolAction) -> Unit {
    /**
     * This reads the selected tab when the event is filled in; onSwitch updates the tab before it
     * logs, so the event reports the newly opened tab.
     */
    override fun invoke(fields: FusFieldDescriptions.UIToolAction) {
        fields.action = FusEnums.UIAction.OPEN
        fields.generator = FusEnums.UIGenerator.MOUSE
        // Any tab other than Overview is reported as VERSIONS.
        fields.tab = if (selectedTab.value == ToolOverviewTabs.Overview) FusEnums.UITab.OVERVIEW else FusEnums.UITab.VERSIONS
    }
}
