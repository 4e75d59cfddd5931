/*
 * Builds a tab switcher: a horizontally scrollable row of tab buttons with an animated underline,
 * above a content area that crossfades to the selected item's content. TabSwitch passes the same
 * selectedTabIndex to TabSwitchTabRow and TabSwitchTabContent inside TabSwitchLayout. The caller
 * owns that index and must update it from onSwitch, which gets UIGenerator.MOUSE for clicks and
 * UIGenerator.HOTKEY for the tab shortcuts. Shortcuts cycle through enabled tabs with wraparound
 * via getNextIndex. TabSwitchScrollableTabRow measures the tabs itself, records each tab's left
 * edge and width for the indicator and for TabSwitchScrollableTabData, and shows gradient fades at
 * edges that hide tabs.
 */
package compose.components

import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.TabRowDefaults
import androidx.compose.material.Text
import androidx.compose.material.contentColorFor
import androidx.compose.material.primarySurface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerMoveFilter
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.debugInspectorInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import compose.components.decorations.FastFadeInOut
import compose.components.decorations.fastTween
import compose.jewel.cursor
import compose.navigation.changeTab
import compose.navigation.changeTabBack
import components.layout.ScrollableColumn
import jewel.NoIndication
import jewel.unit
import unnamed.APP_HORIZONTAL_PADDING
import unnamed.DisposableShortcutSubscription
import unnamed.SECONDARY_TEXT_COLOR

/**
 * Vertical padding used by DefaultTabSwitchContentPadding.
 */
private val ContentVerticalPadding = 2.5.unit
/**
 * Applied both to the whole row and to each tab, so tabs fill the row height.
 */
private val TabHeight = 5.5.unit
/**
 * Height of the spacer that pushes each tab's label down inside the tab.
 */
private val TabTopFiller = 1.unit

/**
 * Both weights are Medium, so a selected tab differs from others only by color and the indicator.
 */
private val SelectedTabFontWeight = FontWeight.Medium
private val DefaultTabFontWeight = FontWeight.Medium
/**
 * Pixel offset used by withoutSizeConstraints: the badge is drawn 8 px right of its zero-size
 * anchor.
 */
internal val DefaultBadgeOffset = IntOffset(8, 0)

val DefaultTabHeight = TabHeight
/**
 * Zero horizontal padding and ContentVerticalPadding above and below.
 */
val DefaultTabSwitchContentPadding = PaddingValues(0.unit, ContentVerticalPadding)

/**
 * Stacks the tab row above the content; tabRow runs in a Row, so it gets RowScope.
 */
@Composable
fun TabSwitchLayout(
    modifier: Modifier = Modifier,
    tabRow: @Composable RowScope.() -> Unit,
    tabContent: @Composable () -> Unit
) {
    Column(modifier = modifier) {
        Row {
            tabRow()
        }
        tabContent()
    }
}

/**
 * selectedTabIndex must be a valid index into items, because both the content lookup and the
 * indicator's tabPositions lookup use it directly.
 */
@Composable
fun TabSwitch(
    items: List<TabSwitchItem>,
    selectedTabIndex: Int,
    onSwitch: (Int, UIGenerator) -> Unit,
    modifier: Modifier = Modifier,
    edgePadding: Dp = APP_HORIZONTAL_PADDING,
    tabDelimiter: Dp = APP_HORIZONTAL_PADDING
) {
    // An empty list fails here with IllegalArgumentException before anything is composed.
    require(items.isNotEmpty()) { "Items cannot be empty" }

    TabSwitchLayout(
        modifier = modifier,
        tabRow = {
            TabSwitchTabRow(
                items = items,
                selectedTabIndex = selectedTabIndex,
                onSwitch = onSwitch,
                edgePadding = edgePadding,
                tabDelimiter = tabDelimiter
            )
        },
        tabContent = {
            TabSwitchTabContent(
                items = items,
                selectedTabIndex = selectedTabIndex
            )
        }
    )
}

/**
 * Steps one place in the chosen direction with wraparound, recursing past disabled items until it
 * reaches an enabled one or returns to startIndex. Example with enabled = [true, false, false,
 * true] and currentIndex 0: forward tries 1, then 2, both disabled, and returns 3; backward wraps
 * from 0 to 3 directly.
 */
private fun getNextIndex(items: List<TabSwitchItem>, currentIndex: Int, increaseIndex: Boolean, startIndex: Int = currentIndex): Int {
    require(items.isNotEmpty()) { "Items cannot be empty" }

    // With one item there is nowhere to move, so the index is returned without checking enabled.
    if (items.size == 1) {
        return currentIndex
    }

    val addition = if (increaseIndex) 1 else -1
    // The index from which a step would leave the list and must wrap to the other end.
    val boundary = if (increaseIndex) items.lastIndex else 0

    // Example with 4 items: forward from 3 gives 0, backward from 0 gives 3.
    val newIndex = if (currentIndex == boundary) {
        if (increaseIndex) 0 else items.lastIndex
    } else {
        currentIndex + addition
    }

    // If every item other than the current one is disabled, the walk wraps back to the current
    // index; that index is returned even when the current item is disabled.
    return if (items[newIndex].enabled || newIndex == startIndex) newIndex else getNextIndex(items, newIndex, increaseIndex, startIndex)
}

/**
 * Registers the next/previous tab shortcuts and renders the scrollable row; selection only changes
 * once the caller reacts to onSwitch.
 */
@Composable
fun TabSwitchTabRow(
    items: List<TabSwitchItem>,
    selectedTabIndex: Int,
    onSwitch: (Int, UIGenerator) -> Unit,
    modifier: Modifier = Modifier,
    edgePadding: Dp = APP_HORIZONTAL_PADDING,
    tabDelimiter: Dp = APP_HORIZONTAL_PADDING
) {
    require(items.isNotEmpty()) { "Items cannot be empty" }

    // The handlers read these delegates when they run, so they use the latest list and callback
    // instead of the values captured at registration.
    val currentItems by rememberUpdatedState(items)
    val currentOnSwitch by rememberUpdatedState(onSwitch)
    // The subscription gets selectedTabIndex, and the handlers capture that index directly, not
    // through updated state.
    DisposableShortcutSubscription(selectedTabIndex) {
        addShortcut(changeTab) {
            val nextIndex = getNextIndex(
                items = currentItems,
                currentIndex = selectedTabIndex,
                increaseIndex = true
            )

            // Reports the target index as keyboard-originated; nothing here changes the selection
            // itself.
            currentOnSwitch.invoke(nextIndex, UIGenerator.HOTKEY)
        }
        addShortcut(changeTabBack) {
            val nextIndex = getNextIndex(
                items = currentItems,
                currentIndex = selectedTabIndex,
                increaseIndex = false
            )

            // Same as the forward shortcut but walking backwards.
            currentOnSwitch.invoke(nextIndex, UIGenerator.HOTKEY)
        }
    }

    // The indicator reads tabPositions[selectedTabIndex], so the row must have produced a position
    // for that index. Click lambdas are remembered per onSwitch and index so tabs get a stable
    // onClick across recompositions.
    TabSwitchScrollableTabRow(
        selectedTabIndex = selectedTabIndex,
        modifier = modifier.height(DefaultTabHeight),
        backgroundColor = MaterialTheme.colors.surface,
        edgePadding = edgePadding,
        tabDelimiter = tabDelimiter,
        indicator = { tabPositions ->
            TabRowDefaults.Indicator(
                modifier = Modifier.tabSwitchTabIndicatorOffset(tabPositions[selectedTabIndex]),
                height = 3.dp,
                color = MaterialTheme.colors.primary
            )
        },
        tabs = {
            items.forEachIndexed { index, tab ->
                TabButton(
                    item = tab,
                    tooltip = tab.tooltip,
                    selected = index == selectedTabIndex,
                    onClick = remember(onSwitch, index) { { onSwitch(index, UIGenerator.MOUSE) } }
                )
            }
        }
    )
}

/**
 * Shows the selected item's content, filling the available space.
 */
@Composable
fun TabSwitchTabContent(
    items: List<TabSwitchItem>,
    selectedTabIndex: Int,
    modifier: Modifier = Modifier
) {
    require(items.isNotEmpty()) { "Items cannot be empty" }

    Box(modifier.fillMaxSize()) {
        // Crossfade is keyed by the index, and each faded layer looks up items[index] with its own
        // index, so the outgoing tab keeps drawing its own content while it fades out.
        Crossfade(selectedTabIndex, animationSpec = fastTween()) { index ->
            val tabItem = items[index]
            // Scrollable items get a ScrollableColumn that takes contentPadding as its paddings;
            // otherwise the same padding is applied to a plain, non-scrolling Column.
            if (tabItem.scrollable) {
                ScrollableColumn(
                    modifier = Modifier.fillMaxSize(),
                    paddings = tabItem.contentPadding,
                    content = { tabItem.content() }
                )
            } else {
                Column(
                    modifier = Modifier.fillMaxSize().padding(tabItem.contentPadding)
                ) {
                    tabItem.content()
                }
            }
        }
    }
}

/**
 * Wraps the tab in a TooltipArea only when a tooltip is given; both branches render the same
 * TabSwitchTab.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun TabButton(
    item: TabSwitchItem,
    tooltip: (@Composable () -> Unit)? = null,
    selected: Boolean,
    onClick: () -> Unit
) {
    if (tooltip != null) {
        TooltipArea(tooltip = tooltip) {
            TabSwitchTab(
                selected = selected,
                onClick = onClick,
                modifier = item.modifier,
                enabled = item.enabled,
                badge = item.badge,
                content = item.tabContent
            )
        }
    } else {
        TabSwitchTab(
            selected = selected,
            onClick = onClick,
            modifier = item.modifier,
            enabled = item.enabled,
            badge = item.badge,
            content = item.tabContent
        )
    }

    // Emits the badge as a sibling of the tab. Its "badge" layout id makes the row's measure
    // policy drop it, so the visible badge is the one TabSwitchTab draws.
    item.badge?.let {
        BadgeLayout(it, selected)
    }
}

/**
 * Tagged "badge" so TabSwitchScrollableTabRow can exclude it from tab measurement and positions.
 */
@Composable
private fun BadgeLayout(badge: String, selected: Boolean) {
    Text(
        badge,
        Modifier.layoutId("badge"),
        fontWeight = if (selected) SelectedTabFontWeight else DefaultTabFontWeight,
        style = MaterialTheme.typography.body1
    )
}

// Measures the content without width/height limits so it can overflow its own bounds.
private fun Modifier.withoutSizeConstraints(offset: IntOffset = DefaultBadgeOffset) = this.then(
    Modifier.layout { measurable, constraints ->
        val placeable = measurable.measure(
            constraints.copy(maxWidth = Constraints.Infinity, maxHeight = Constraints.Infinity)
        )
        // Reports the incoming max width and the badge height, then places the badge at the
        // offset. Under requiredSize(0) the max width is 0, so a 20 px wide badge takes no row
        // space but is drawn from x = 8 px, overflowing to the right.
        layout(constraints.maxWidth, placeable.height) {
            placeable.place(offset)
        }
    }
)

/**
 * Draws one tab as a fixed-height column that is selectable with Role.Tab and no press indication.
 * A hand cursor appears only on enabled, unselected tabs. The label color animates between the
 * selected and unselected colors.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun TabSwitchTab(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    badge: String? = null,
    content: @Composable (TextStyle) -> Unit,
) {
    val weight = if (selected) SelectedTabFontWeight else DefaultTabFontWeight
    // Hover and focus flags, written only while the tab is enabled; either one makes an unselected
    // tab use the selected color.
    val isHovered = remember { mutableStateOf(false) }
    val isFocused = remember { mutableStateOf(false) }

    // The item's own modifier comes first, so the fixed height, cursor, focus, selection and hover
    // handling wrap whatever the caller supplied.
    val tabModifier = modifier
        .height(DefaultTabHeight)
        .cursor(PointerIcon.Hand, !selected && enabled)
        .onFocusChanged(
            remember(enabled, isFocused) {
                { focusState: FocusState ->
                    if (enabled) isFocused.value = focusState.isFocused
                }
            }
        )
        .selectable(
            selected = selected,
            onClick = onClick,
            enabled = enabled,
            role = Role.Tab,
            interactionSource = remember { MutableInteractionSource() },
            indication = NoIndication
        ).pointerMoveFilter(
            onExit = remember(enabled, isHovered) {
                {
                    // Returning false leaves the move event unconsumed, so other handlers still
                    // receive it.
                    if (enabled) isHovered.value = false
                    false
                }
            },
            onEnter = remember(enabled, isHovered) {
                {
                    // Also returns false so entering does not consume the event.
                    if (enabled) isHovered.value = true
                    false
                }
            }
        )
        .fillMaxWidth()

    Column(
        modifier = tabModifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Unselected text uses the secondary text color, dimmed to the disabled alpha for disabled
        // tabs.
        val unselectedColor = if (enabled) {
            SECONDARY_TEXT_COLOR.current
        } else {
            SECONDARY_TEXT_COLOR.current.copy(alpha = ContentAlpha.disabled)
        }

        // Shared by the selected text color and the badge color, so disabled tabs dim both.
        val selectedAlpha = if (enabled) {
            ContentAlpha.high
        } else {
            ContentAlpha.disabled
        }

        // Taken from LocalContentColor, which the row's Surface sets to its contentColor.
        val selectedColor = LocalContentColor.current.copy(alpha = selectedAlpha)

        // Selected, hovered and focused tabs all animate to the selected color.
        val contentColor by animateColorAsState(
            targetValue = if (selected || isHovered.value || isFocused.value) selectedColor else unselectedColor,
            animationSpec = fastTween()
        )

        // Filler above the label; together with center arrangement it nudges the label down.
        Spacer(Modifier.height(TabTopFiller))

        Row(Modifier) {
            // The caller's content receives the style and must apply it itself for the color and
            // weight to take effect.
            content(
                MaterialTheme.typography.subtitle2.copy(color = contentColor, fontWeight = weight),
            )
            if (badge != null) {
                // A zero-size box keeps the badge from widening the tab while it is drawn beside
                // the label.
                Box(Modifier.requiredSize(0.unit).withoutSizeConstraints()) {
                    Text(
                        text = badge,
                        color = MaterialTheme.colors.primary.copy(alpha = selectedAlpha),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.body2
                    )
                }
            }
        }
    }
}

/**
 * Measures and places the tabs with edge padding and gaps, draws the indicator under the selected
 * tab, and overlays fading edges when the tabs are wider than the visible row.
 */
@Composable
private fun TabSwitchScrollableTabRow(
    selectedTabIndex: Int,
    modifier: Modifier = Modifier,
    backgroundColor: Color = MaterialTheme.colors.primarySurface,
    contentColor: Color = contentColorFor(backgroundColor),
    edgePadding: Dp = APP_HORIZONTAL_PADDING,
    tabDelimiter: Dp = APP_HORIZONTAL_PADDING,
    indicator: @Composable (tabPositions: List<TabSwitchTabPosition>) -> Unit = @Composable { tabPositions ->
        TabRowDefaults.Indicator(
            modifier = Modifier.tabSwitchTabIndicatorOffset(tabPositions[selectedTabIndex]),
            color = MaterialTheme.colors.secondary.copy(alpha = LocalContentAlpha.current)
        )
    },
    tabs: @Composable () -> Unit,
) {
    // Visible width of the row. Int.MIN_VALUE marks it as not yet measured; with both widths at
    // that value, needBlinker is false, so no fades show before the first layout.
    val realWidth = remember { mutableStateOf(Int.MIN_VALUE) }
    // Full width of the laid-out tabs, reported from inside horizontalScroll, where the width is
    // not limited to the visible area.
    val initialWidth = remember { mutableStateOf(Int.MIN_VALUE) }
    // Blinkers are shown only when the tabs are wider than the row itself.
    val needBlinker = derivedStateOf(
        remember(initialWidth, realWidth) {
            { initialWidth.value > realWidth.value }
        }
    )

    // Outer box so the fades can overlay the row.
    Box {
        Surface(
            modifier = modifier
                .selectableGroup()
                .onGloballyPositioned(
                    remember(realWidth) {
                        { realWidth.value = it.size.width }
                    }
                ),
            color = backgroundColor,
            contentColor = contentColor
        ) {
            val scrollState = rememberScrollState()
            val coroutineScope = rememberCoroutineScope()
            // Recreated only when the scroll state or coroutine scope changes; it is handed the
            // tab positions after every placement pass.
            val scrollableTabData = remember(scrollState, coroutineScope) {
                TabSwitchScrollableTabData(
                    scrollState = scrollState,
                    coroutineScope = coroutineScope,
                )
            }

            // Left fade shows once the row has scrolled away from its start, e.g. scroll 1 px with
            // tabs wider than the row.
            val isLeftBlinkerNeeded = derivedStateOf(
                remember(needBlinker, scrollState) {
                    { needBlinker.value && scrollState.value > 0 }
                }
            )
            // Right fade shows while tabs remain past the right edge. Example: visible 300, full
            // 500, scroll 150 gives 450 < 500, so it shows; at scroll 200 it hides.
            val isRightBlinkerNeeded = derivedStateOf(
                remember(needBlinker, realWidth, scrollState, initialWidth) {
                    { needBlinker.value && scrollState.value + realWidth.value < initialWidth.value }
                }
            )

            Box {
                // Tabs start at the left, scroll horizontally, are clipped to the visible area,
                // and report their full width into initialWidth.
                SubcomposeLayout(
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentSize(Alignment.CenterStart)
                        .horizontalScroll(scrollState)
                        .clipToBounds()
                        .onGloballyPositioned(
                            remember(initialWidth) {
                                { initialWidth.value = it.size.width }
                            }
                        ),
                    measurePolicy = { constraints ->
                        val padding = edgePadding.roundToPx()
                        val delimiter = tabDelimiter.roundToPx()
                        // The "badge" texts are left out, so the tab positions that the indicator
                        // follows are those of the tabs alone.
                        val tabPlaceables = subcompose("tabs", tabs).filter { it.layoutId != "badge" }.map {
                            // The scroll container passes an unbounded max width, and minWidth is
                            // cleared, so each tab takes its own preferred width.
                            it.measure(constraints.copy(minWidth = 0))
                        }
                        val layoutWidth = padding * 2 +
                            tabPlaceables.sumOf { it.width } +
                            delimiter * (tabPlaceables.size - 1).coerceAtLeast(0)
                        val layoutHeight = tabPlaceables.maxOfOrNull { it.height } ?: 0

                        layout(layoutWidth, layoutHeight) {
                            // Filled during placement so the indicator sees this pass's positions.
                            // With the example above, the left edges are 16, 112 and 228.
                            val tabPositions = mutableListOf<TabSwitchTabPosition>()
                            var left = padding
                            tabPlaceables.forEach {
                                it.placeRelative(left, 0)
                                tabPositions.add(TabSwitchTabPosition(left.toDp(), it.width.toDp()))
                                left += it.width + delimiter
                            }
                            // The indicator is subcomposed during placement, after positions are
                            // known, and measured at the full layout size so its offset modifier
                            // can place it anywhere along the bottom.
                            subcompose("indicator") { indicator(tabPositions) }.forEach {
                                it.measure(Constraints.fixed(layoutWidth, layoutHeight)).placeRelative(0, 0)
                            }
                            // Receives the measure scope, the edge padding in pixels, the
                            // positions and the selected index on every placement pass.
                            scrollableTabData.onLaidOut(this@SubcomposeLayout, padding, tabPositions, selectedTabIndex)
                        }
                    }
                )
                // Left fade, from the surface color to transparent and APP_HORIZONTAL_PADDING
                // wide, drawn over the start of the tabs.
                FastFadeInOut(
                    visible = isLeftBlinkerNeeded.value,
                    modifier = Modifier.align(Alignment.CenterStart),
                    content = {
                        Box(
                            Modifier
                                .fillMaxHeight()
                                .width(APP_HORIZONTAL_PADDING)
                                .background(
                                    Brush.horizontalGradient(listOf(MaterialTheme.colors.surface, Color.Transparent))
                                )
                        )
                    }
                )
                // Mirror of the left fade at the end edge.
                FastFadeInOut(
                    visible = isRightBlinkerNeeded.value,
                    modifier = Modifier.align(Alignment.CenterEnd),
                    content = {
                        Box(
                            Modifier
                                .fillMaxHeight()
                                .width(APP_HORIZONTAL_PADDING)
                                .background(
                                    Brush.horizontalGradient(listOf(Color.Transparent, MaterialTheme.colors.surface))
                                )
                        )
                    }
                )
            }
        }
    }
}

/**
 * Animates the indicator to the given tab's width and left edge. composed gives each use its own
 * animation state. fillMaxWidth with wrapContentSize(BottomStart) anchors it at the bottom-left of
 * the full-size indicator slot before the offset and width are applied.
 */
private fun Modifier.tabSwitchTabIndicatorOffset(
    currentTabPosition: TabSwitchTabPosition
): Modifier = composed(
    inspectorInfo = debugInspectorInfo {
        // Inspector info is used only by tooling and does not affect layout.
        name = "tabSwitchTabIndicatorOffset"
        value = currentTabPosition
    }
) {
    // Width and offset animate separately with fastTween, so on a switch the bar slides and
    // resizes together.
    val currentTabWidth by animateDpAsState(
        targetValue = currentTabPosition.width,
        animationSpec = fastTween()
    )
    val indicatorOffset by animateDpAsState(
        targetValue = currentTabPosition.left,
        animationSpec = fastTween()
    )
    fillMaxWidth()
        .wrapContentSize(Alignment.BottomStart)
        .offset(x = indicatorOffset)
        .width(currentTabWidth)
}
