/*
 * Renders a remote tool's other available versions as a grid inside a View with no footer.
 * Whatever version and generator the grid passes to its callback are logged as an INSTALL counter
 * event carrying that version's application type and build, with OTHER_VERSIONS as the source.
 */
package compose.views.tools.installed

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import components.layout.View
import components.layout.DefaultViewContentPaddings
import compose.components.ToolVersionsGrid

@Composable
fun OtherVersions(tool: ApplicationManagerModelRemoteEntryModel) {
    // Only the default vertical paddings are kept; the horizontal padding is passed as zero so the
    // grid itself decides its side spacing.
    val topPadding = DefaultViewContentPaddings.calculateTopPadding()
    val bottomPadding = DefaultViewContentPaddings.calculateBottomPadding()

    View(footerVisible = false, contentPaddings = PaddingValues(0.dp, topPadding, 0.dp, bottomPadding)) {
        val statisticsManager = LocalStatisticsManager.current
        ToolVersionsGrid(tool) { availableVersion, generator ->
            statisticsManager.logger.logVararg(Fus.Counters.UI.installedTools) {
                action = FusEnums.UIAction.INSTALL
                this.generator = generator
                this.tool = availableVersion.applicationType
                build = availableVersion.build
                source = FusEnums.UISource.OTHER_VERSIONS
            }
        }
    }
}
