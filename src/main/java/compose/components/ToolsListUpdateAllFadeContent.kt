/*
 * Shows an "Update all" link with a hotkey and tooltip only while no filter is set and some local
 * tool has an update and no progress. Clicking the link logs a statistics event and then starts
 * updating all installed applications in the application manager's coroutine scope, while the
 * hotkey starts the update without logging.
 */
package compose.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.decorations.FastFadeInOut
import compose.jewel.BoxWithHotkey
import compose.navigation.updateAll
import kotlinx.coroutines.launch
import name.kropp.kotlinx.gettext.I18n

internal class ToolsListUpdateAllFadeContent(
    private val filter: String,
    private val model: ModelJson,
    private val i18n: I18n,
    private val applicationManager: ApplicationManager,
    private val statisticsManager: StatisticsManager,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The condition is recomputed on each recomposition, and an empty local list hides the
        // link.
        FastFadeInOut(filter.isEmpty() && model.local.any { it.defaultUpdate != null && it.progress == null }) {
            val updateAllApplications =
                UpdateAllApplicationsAction(applicationManager)
            // The same translated text serves as both the tooltip and the link label.
            val buttonText = i18n.tr("Update all")
            BoxWithHotkey(
                hotkey = updateAll,
                tooltip = buttonText,
                action = updateAllApplications
            ) {
                LinkButton(
                    text = buttonText,
                    onClick = ToolsListUpdateAllLinkAction(statisticsManager, updateAllApplications),
                )
            }
        }
    }
}

/**
 * Updates every installed tool that has an update, in the application manager's scope.
 */
internal class UpdateAllApplicationsAction(private val applicationManager: ApplicationManager) : () -> Unit {
    override fun invoke() {
        // launch returns at once, and the update runs as a coroutine owned by applicationManager.
        applicationManager.launch { applicationManager.updateAllInstalledApplications() }
    }
}

/**
 * The "Update all" link: logs the click, then runs [updateAll].
 */
internal class ToolsListUpdateAllLinkAction(
    private val statisticsManager: StatisticsManager,
    private val updateAll: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        statisticsManager.logger.logVararg(Fus.Counters.UI.installedTools) {
            action = FusEnums.UIAction.UPDATE_ALL
            generator = FusEnums.UIGenerator.MOUSE
        }
        updateAll()
    }
}
