package compose.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.center
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.datamodel.Freshness
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalStorageManager
import com.jetbrains.toolbox.fus.Fus
import compose.components.decorations.SecondaryText
import compose.jewel.TooltipArea
import navigation.LocalNavigator
import navigation.Screen

val LocalViewportSize: ProvidableCompositionLocal<IntSize> = compositionLocalOf { IntSize.Zero }

// Draws one available tool's card and marks it as revealed once it scrolls into view.
@Composable
fun AvailableTool(
    entry: ApplicationManagerModelRemoteEntryModel,
    parentToggling: Boolean,
    suppressOnboarding: Boolean,
    onToolInstalling: () -> Unit
) {
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    val applicationManager = LocalApplicationManager.current
    val storageManager = LocalStorageManager.current
    val i18n = LocalI18n.current
    // Defaults to zero when no viewport size is provided, which narrows the reveal band to start
    // at the 700 baseline.
    val localViewSize = LocalViewportSize.current.height
    // Truncated to an integer, so a fractional density such as 2.75 divides positions by 2, not
    // 2.75.
    val screenDensity = LocalDensity.current.density.toInt()
    val storage by storageManager.storage.collectAsState()
    val freshnessPeriod =
        storage.getFreshnessPeriodFor(
            entry.feedItem.applicationType,
            entry.feedItem.launched
        )
    // A tool with any installed build is never shown as fresh, whatever its stored freshness
    // period.
    val isFresh =
        entry.installedBuilds.isEmpty() && freshnessPeriod?.isFresh() == true
    Tool(
        name = entry.feedItem.name,
        // Update freshness state
        modifier =
            if (isFresh && !parentToggling && freshnessPeriod?.canBeUpgradedTo(Freshness.Revealed) == true
            ) {
                Modifier.onGloballyPositioned { coordinates ->
                    val itemHeight = coordinates.size.center.y / screenDensity
                    // The band is measured in density-independent units against a fixed 700
                    // baseline: with a 400-unit viewport and an item half-height of 30, the item
                    // counts as visible when its top lies strictly between 270 and 670.
                    val secretTopPoint = 700 - localViewSize - itemHeight
                    val secretBottomPoint = 700 - itemHeight
                    val pointInWindowY = (coordinates.positionInWindow().y / screenDensity)
                    // Both bounds are strict, so an item sitting exactly on an edge is not
                    // revealed.
                    if (pointInWindowY > secretTopPoint &&
                        pointInWindowY < secretBottomPoint &&
                        isFresh
                    ) {
                        // Runs on every layout pass while the band holds; the modifier is only
                        // attached while the stored freshness can still be upgraded to Revealed.
                        storageManager.setToolFreshness(
                            entry.feedItem.applicationType, entry.feedItem.launched, Freshness.Revealed
                        )
                    }
                }
            } else {
                Modifier
            },
        icon = {
            Box {
                ToolIcon(entry.feedItem.iconUrl, it, entry.feedItem.name)
                // The onboarding callout is drawn over the icon inside the same box unless the
                // caller suppresses it.
                if (!suppressOnboarding) {
                    AvailableToolsCallout()
                }
            }
        },
        vendor = translateVendor(entry.feedItem.vendor),
        isFresh = isFresh,
        onClick = {
            statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools) {
                Fus.Fields.availableTools(entry.feedItem)
            }
            navigator.navigate(Screen.AvailableTool(entry.feedItem.applicationType, entry.feedItem.name))
        },
        description = {
            SecondaryText(i18n.tr(entry.feedItem.description))
        },
        actions = {
            TooltipArea(
                i18n
                    .tr(
                        "Install the latest stable version {{version}} ({{build}})",
                        "version" to entry.feedItem.version,
                        "build" to entry.feedItem.build
                    )
            ) {
                InstallTooltipContent(i18n, entry, statisticsManager, applicationManager, onToolInstalling)
            }
            Spacer(Modifier.width(jewel.getUnit(0.5)))
            AvailableToolMenu(entry)
        }
    )
}
