package compose.components

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.IntSize
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ToolOpenItem
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

val LocalViewportSize: ProvidableCompositionLocal<IntSize> = compositionLocalOf { IntSize.Zero }
/**
 * Reading this without a provider throws, so callers must sit inside a provider.
 */
val LocalViewportScrollState: ProvidableCompositionLocal<ScrollState> = compositionLocalOf<ScrollState> { error("No viewport scroll state") }

private fun openTool(
    applicationManager: ApplicationManager,
    statisticsManager: StatisticsManager,
    tool: ApplicationManagerModelLocalEntryModel,
    eventGenerator: FusEnums.UIGenerator,
    eventType: FusEnums.ToolType,
    openItem: ToolOpenItem? = null,
    toolActivator: ((() -> Unit))? = null,
    onLaunch: () -> Unit,
) {
    // Tools that are not installed are ignored: nothing is logged, launched or reported through
    // onLaunch.
    if (tool.isInstalled) {
        applicationManager.launch {
            statisticsManager.logger.logVararg(
                Fus.Counters.UI.tools,
            ) { arrayOf(eventGenerator, eventType) }
            // A supplied toolActivator replaces the default activation entirely; openItem is used
            // only on the activateApplication path.
            toolActivator?.invoke()
                ?: applicationManager.activateApplication(
                    tool.feedItem.applicationType,
                    tool.channelId,
                    openItem?.feedItem,
                )
            // Waits 3000 ms after activation is requested before running onLaunch, so the callback
            // fires a fixed time later, not when the tool reports it has started.
            delay(3000)
            onLaunch()
        }
    }
}
