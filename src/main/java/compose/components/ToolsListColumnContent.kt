/*
 * Renders the installed-tools section of a tool list as a header that cannot be folded, with an
 * update-all control, followed by one draggable and droppable row per installed tool. Each row
 * records its own pixel offset and height when laid out. When a row becomes selected, by index, as
 * the hovered drop target or as the dragged item, an effect scrolls the shared viewport just
 * enough to reveal it, unless a drag is in progress. The selection index and the uninstall state
 * are MutableStates passed in by the caller, which rows read and write. A spacer follows when any
 * later group is visible.
 */
package compose.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent

import compose.components.dragAndDrop.DragTarget
import compose.components.dragAndDrop.DropTarget
import compose.components.dragAndDrop.LocalDragInfo
import compose.components.layout.CollapsibleColumn

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.manager.StatisticsManager

import name.kropp.kotlinx.gettext.I18n

import kotlin.math.roundToInt

/**
 * Only uninstallingToolState and selectedIndex can change from here. Every other input is fixed
 * for the lifetime of the instance, so a new instance is needed to show new tools or a new filter.
 */
internal class ToolsListColumnContent(
  private val i18n: I18n,
  private val filter: String,
  private val model: ModelJson,
  private val applicationManager: ApplicationManager,
  private val statisticsManager: StatisticsManager,
  private val installedTools: List<ToolItem>,
  private val manuallyInstalledGroupVisible: Boolean,
  private val autoInstalledGroupVisible: Boolean,
  private val availableGroupVisible: Boolean,
  private val density: Float,
  private val listIsFiltered: Boolean,
  private val uninstallingToolState: MutableState<ToolUninstallInfo?>,
  private val selectedIndex: MutableState<Int>,
) {
    /**
     * Being an operator, the instance is rendered by calling it directly, the same way
     * ToolsListUpdateAllFadeContent is built and then immediately invoked with ().
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        CollapsibleColumn(
            title = i18n.trc("Installed tools list header title", "Installed"),
            // The installed tools are always shown, so their header does not fold.
            onHeaderClick = {},
            enabled = false,
            customContent = { ToolsListUpdateAllFadeContent(
                filter = filter,
                model = model,
                i18n = i18n,
                applicationManager = applicationManager,
                statisticsManager = statisticsManager,
            )() },
            expandedContent = {
                installedTools.forEachIndexed { itemIndex, item ->
                    val viewportScrollState = LocalViewportScrollState.current
                    val viewportSize = LocalViewportSize.current
                    val dragInfo = LocalDragInfo.current
                    // Starts at 0 until the row has been laid out once. Both values are in pixels,
                    // the units of the viewport scroll state they are checked against below.
                    var positionInList by remember { mutableStateOf(0) }
                    var height by remember { mutableStateOf(0) }
                    // Records where this row sits in the list and how tall it is
                    val positionModifier: (LayoutCoordinates) -> Unit = { coordinates ->
                        positionInList = coordinates.positionInParent().y.roundToInt()
                        height = coordinates.size.height
                    }
                    // The index is the row's position in installedTools. The same index is passed
                    // to DropTarget and compared with selectedIndex, so all three refer to the
                    // same ordering. A row cannot be its own drop target while it is the one being
                    // dragged.
                    DragTarget(
                        modifier = Modifier.onGloballyPositioned(positionModifier),
                        enabled = !listIsFiltered,
                        index = itemIndex,
                        content = { isCurrentDragTarget ->
                            DropTarget(
                                itemIndex,
                                enabled = !isCurrentDragTarget,
                                content = { isCurrentDropTarget ->
                                    val selected = selectedIndex.value == itemIndex || isCurrentDropTarget || isCurrentDragTarget

                                    val uninstallHandler: (ToolUninstallInfo?) -> Unit = remember(uninstallingToolState) {
                                        { info -> uninstallingToolState.value = info }
                                    }
                                    item.content(selected, !listIsFiltered, uninstallHandler)

                                    LaunchedEffect(selected) {
                                        // Bring the selected row into view unless it is being dragged
                                        if (selected && !dragInfo.isDragging) {
                                            // Worked example: density 2 and a viewport height of
                                            // 300 give 600 px. For a row at 900 with height 100,
                                            // top is 900 and bottom is 1000.
                                            val top = positionInList
                                            val bottom = positionInList + height
                                            // The viewport size is provided divided by the density.
                                            val viewportHeight = (viewportSize.height * density).roundToInt()
                                            // With a scroll of 950, top 900 is above the visible
                                            // area, so the view scrolls up to 900 and the row's
                                            // top edge lines up with the viewport's top edge.
                                            if (top < viewportScrollState.value) {
                                                viewportScrollState.animateScrollTo(top)
                                            } else if (bottom > viewportScrollState.value + viewportHeight) {
                                                // With a scroll of 200, the bottom at 1000 is past
                                                // 200 + 600, so the view scrolls to 400 and the
                                                // row's bottom edge lines up with the viewport's
                                                // bottom edge. A row that is already fully visible
                                                // causes no scroll.
                                                viewportScrollState.animateScrollTo(bottom - viewportHeight)
                                            }
                                        }
                                    }
                                }
                            )
                        }
                    )
                }

                if (manuallyInstalledGroupVisible || autoInstalledGroupVisible || availableGroupVisible)
                    ToolsGroupSpacer()
            }
        )
    }
}
