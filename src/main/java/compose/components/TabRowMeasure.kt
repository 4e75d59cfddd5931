/*
 * Measures a scrollable tab row. It subcomposes the tabs, separates badge nodes from real tabs,
 * and sums tab widths, badges, delimiters and edge padding into the row width, while the height is
 * the tallest tab. Placement is handed to TabRowPlacement, which reuses the placeables, the badge
 * map and the size refs produced here.
 */
package compose.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import kotlin.jvm.internal.Ref

internal class TabRowMeasure(
    private val edgePadding: Dp,
    private val tabDelimiter: Dp,
    private val tabs: @Composable () -> Unit,
    private val scrollableTabData: TabSwitchScrollableTabData,
    private val selectedTabIndex: Int,
    private val indicator: @Composable (List<TabSwitchTabPosition>) -> Unit,
    private val tabRowWidthState: MutableState<Int>,
) : Function2<SubcomposeMeasureScope, Constraints, MeasureResult> {
    override fun invoke(
        subcomposeScope: SubcomposeMeasureScope,
        constraints: Constraints,
    ): MeasureResult {
        val padding =
            subcomposeScope.run {
                edgePadding.roundToPx()
            }
        val delimiter =
            subcomposeScope.run {
                tabDelimiter.roundToPx()
            }
        // Tabs may be narrower than the incoming minimum, so only the minimum width is relaxed and
        // the other bounds stay.
        val tabConstraints =
            constraints.copy(
                minWidth = 0,
            )

        // Badges are keyed by the index of the tab they follow
        val badgePlaceables =
            mutableMapOf<Int, Placeable>()

        val tabPlaceables =
            subcomposeScope
                .subcompose(
                    slotId = "Tabs",
                    content = tabs,
                ).mapIndexed { index, measurable ->
                    if (measurable.layoutId == "badge") {
                        // A badge at measurable index i follows the tab at i-1, and subtracting
                        // the badges already seen turns that into the tab's index among non-badge
                        // items. For example, tab, badge, tab, badge at 0..3 gives keys 0 and 1.
                        badgePlaceables[index - 1 - badgePlaceables.size] =
                            measurable.measure(tabConstraints)

                        // Returning null drops the badge from the tab list, so after filterNotNull
                        // the tab indexes line up with the badge keys.
                        return@mapIndexed null
                    }

                    measurable.measure(tabConstraints)
                }.filterNotNull()

        // Starts with padding on both sides plus one delimiter between each pair of tabs. With 3
        // tabs, padding 16 and delimiter 8, that is 48. The coerceAtLeast call keeps zero tabs
        // from giving a negative delimiter count.
        val layoutWidth =
            Ref.IntRef().apply {
                element =
                    padding * 2 + (tabPlaceables.size - 1).coerceAtLeast(
                        minimumValue = 0,
                    ) * delimiter
            }
        val layoutHeight =
            Ref.IntRef()

        tabPlaceables.forEachIndexed { index, placeable ->
            layoutWidth.element += placeable.width

            if (badgePlaceables.containsKey(
                    key = index,
                )
            ) {
                // A badge adds its own width plus the horizontal badge offset after its tab, the
                // same amount placement advances by.
                layoutWidth.element += badgePlaceables
                    .getValue(
                        key = index,
                    ).width + DefaultBadgeOffset.x
            }

            // Only tab heights are compared, so badge heights do not affect the row height.
            layoutHeight.element =
                maxOf(
                    a = layoutHeight.element,
                    b = placeable.height,
                )
        }

        // The placement block receives the same placeables, badge map and totals, so it lays tabs
        // out with the spacing measured here.
        return subcomposeScope.layout(
            width = layoutWidth.element,
            height = layoutHeight.element,
            placementBlock =
                TabRowPlacement(
                    padding,
                    tabPlaceables,
                    subcomposeScope,
                    scrollableTabData,
                    selectedTabIndex,
                    delimiter,
                    badgePlaceables,
                    indicator,
                    layoutWidth,
                    layoutHeight,
                    tabRowWidthState,
                ),
        )
    }
}
