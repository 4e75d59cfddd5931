/*
 * Places the measured tabs left to right and records each tab's left edge and width in dp. It then
 * subcomposes the indicator, sizes it to the whole row, and finally reports the positions to the
 * scrollable tab data. It consumes the placeables, the badge map and the size refs that
 * TabRowMeasure builds, so it relies on that measure pass having run.
 */
package compose.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.unit.Constraints
import kotlin.jvm.internal.Ref

internal class TabRowPlacement(
    private val padding: Int,
    private val tabPlaceables: List<Placeable>,
    private val subcomposeScope: SubcomposeMeasureScope,
    private val scrollableTabData: TabSwitchScrollableTabData,
    private val selectedTabIndex: Int,
    private val delimiter: Int,
    private val badgePlaceables: Map<Int, Placeable>,
    private val indicator: @Composable (List<TabSwitchTabPosition>) -> Unit,
    private val layoutWidth: Ref.IntRef,
    private val layoutHeight: Ref.IntRef,
    private val tabRowWidthState: MutableState<Int>,
) : Function1<Placeable.PlacementScope, Unit> {
    override fun invoke(
        placementScope: Placeable.PlacementScope,
    ) {
        val tabPositions = mutableListOf<TabSwitchTabPosition>()
        // Pixel cursor for the next tab, starting after the left edge padding.
        var left = padding
        tabPlaceables.forEachIndexed { index, placeable ->
            placementScope.run {
                placeable.placeRelative(
                    left,
                    0,
                )
            }

            tabPositions.add(
                TabSwitchTabPosition(
                    left = subcomposeScope.run { left.toDp() },
                    width = subcomposeScope.run { placeable.width.toDp() },
                ),
            )

            // The delimiter is added only between tabs, matching the size-1 delimiters counted
            // during measure. With padding 16, tab width 100 and delimiter 8, tabs start at 16 and
            // 124.
            if (index + 1 < tabPlaceables.size) {
                left += placeable.width + delimiter
            }

            // A badge after this tab pushes the following tabs right by its width plus the badge
            // offset.
            if (badgePlaceables.containsKey(index)) {
                left += badgePlaceables.getValue(index).width + DefaultBadgeOffset.x
            }
        }

        // Place the indicator at the end so it will be drawn above the tabs
        subcomposeScope.subcompose(
            slotId = "Indicator",
            content = { IndicatorContent(
                indicator = indicator,
                tabPositions = tabPositions,
            )() },
        ).forEach { measurable: Measurable ->
            placementScope.run {
                // Fixed constraints give the indicator the full row size, so it can draw under any
                // recorded tab position.
                measurable.measure(
                    Constraints.fixed(
                        layoutWidth.element,
                        layoutHeight.element,
                    ),
                ).placeRelative(
                    0,
                    0,
                )
            }
        }

        // Reports the edge padding, the positions, the selected index and the current visible row
        // width so the scroll data can react to the new layout.
        scrollableTabData.onLaidOut(
            density = subcomposeScope,
            edgeOffset = padding,
            tabPositions = tabPositions,
            selectedTab = selectedTabIndex,
            containerWidth = tabRowWidthState.value,
        )
    }
}
