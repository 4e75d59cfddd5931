/*
 * A link button in a settings row that pushes out collected statistics on demand and then confirms
 * with a snackbar. The work runs in a coroutine on the given scope, so the click handler returns
 * at once.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.LinkButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import name.kropp.kotlinx.gettext.I18n

internal class ForceSubmitStatisticsField(
    private val i18n: I18n,
    private val scope: CoroutineScope,
    private val statisticsManager: StatisticsManager,
    private val snackbarManager: SnackbarManager
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        LinkButton(text = i18n.tr("Force submit statistics"), onClick = {
            scope.launch {
                statisticsManager.forcedDumpJBAnalytics()
                // If forcedDumpJBAnalytics throws, this line is not reached and no confirmation is
                // shown.
                snackbarManager.showSnackbar(SnackbarInfo.statisticsWasSent())
            }
        })
    }
}
