/*
 * Shows an installed tool's page as two tabs, Settings and About, with an update footer that
 * appears only when the tool has a default update. The selected tab index lives in saveable state
 * keyed on the tool's name and version. Each tab switch both updates that index and logs an OPEN
 * counter event for the tool's application type and build.
 */
package compose.views.tools.installed

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import components.layout.View
import compose.components.TabSwitch
import compose.components.TabSwitchItemTitleImpl
import compose.components.DefaultTabSwitchContentPadding
import compose.views.tools.installed.components.ToolAbout
import compose.views.tools.installed.components.ToolSettings
import compose.views.tools.installed.components.ToolUpdateFooter
import unnamed.APP_HORIZONTAL_PADDING

@Composable
fun Settings(tool: ApplicationManagerModelLocalEntryModel) {
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current

    // The footer content is always supplied, but View shows it only while defaultUpdate is
    // non-null, and the page itself has zero padding and does not scroll.
    View(
        footerVisible = tool.defaultUpdate != null,
        footerContent = { ToolUpdateFooter(tool) },
        contentPaddings = PaddingValues(0.dp),
        contentScrollable = false,
    ) {
        // The selected tab is reset when the tool version changes
        var selectedTab by rememberSaveable(tool.feedItem.nameAndVersion) { mutableStateOf(0) }
        // Tab order matters: index 0 is Settings and index 1 is About, and the statistics mapping
        // below relies on that order.
        TabSwitch(
            listOf(
                TabSwitchItemTitleImpl(
                    title = i18n.tr("Settings"),
                    content = {
                        ToolSettings(tool)
                    }
                ),

                TabSwitchItemTitleImpl(
                    title = i18n.tr("About"),
                    contentPadding = PaddingValues(
                        APP_HORIZONTAL_PADDING,
                        DefaultTabSwitchContentPadding.calculateTopPadding(),
                        APP_HORIZONTAL_PADDING,
                        DefaultTabSwitchContentPadding.calculateBottomPadding()
                    ),
                    content = {
                        ToolAbout(tool)
                    }
                )
            ),
            selectedTab,
            onSwitch = { tabIndex, _ ->
            selectedTab = tabIndex

            statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                action = FusEnums.UIAction.OPEN
                generator = FusEnums.UIGenerator.MOUSE
                // Only index 0 maps to SETTINGS, and every other index, here just 1, is reported
                // as ABOUT, so any new tab would also be logged as ABOUT.
                tab = if (tabIndex == 0) FusEnums.UITab.SETTINGS else FusEnums.UITab.ABOUT
                this.tool = tool.feedItem.applicationType
                build = tool.feedItem.build
            }
        })
    }
}
