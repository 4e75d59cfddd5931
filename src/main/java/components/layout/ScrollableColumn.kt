/*
 * Builds a vertically scrolling column with a scrollbar that shows on hover and slots for the top
 * and bottom edges. ScrollableColumn owns the scroll state and records its own bounds in root
 * coordinates. It passes both to its content through composition locals. It hands the frame to
 * VerticalScrollable, which stacks the edge slots, the content and the scrollbar in one Box. The
 * same paddings value pads the column and is passed to the edge slots as their sizes.
 */
package components.layout

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerMoveFilter
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp

import compose.components.DEFAULT_BLINKER_SIZE
import compose.components.DefaultScrollbarPaddings
import compose.components.VerticalScrollbar

import jewel.unit

/**
 * Outside any ScrollableColumn this yields a fresh ScrollState at position 0 that no scroll
 * modifier drives.
 */
val LocalVerticalScrollableState =
    compositionLocalOf<ScrollState> { ScrollState(0) }

// Bounds of the enclosing scrollable column in root coordinates.
val LocalVerticalScrollableRect: ProvidableCompositionLocal<Rect> =
    compositionLocalOf<Rect> { Rect.Zero }

@Composable
fun ScrollableColumn(
    modifier: Modifier = Modifier,
    paddings: PaddingValues = PaddingValues(0.unit, DEFAULT_BLINKER_SIZE),
    scrollState: ScrollState = rememberScrollState(),
    content: @Composable () -> Unit
) {
    // Starts as Rect.Zero, so content sees a zero rect until the first layout pass. Each
    // repositioning writes the new bounds and recomposes readers of LocalVerticalScrollableRect.
    var rect by remember { mutableStateOf(Rect.Zero) }
    // The adapter and the Column's verticalScroll share scrollState, so dragging the scrollbar and
    // scrolling the column move the same position.
    val adapter = rememberScrollbarAdapter(scrollState)

    VerticalScrollable(
        adapter,
        modifier = modifier
            .onGloballyPositioned { rect = it.boundsInRoot() },
        paddings,
        content = {
            Column (
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(paddings),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                content = {
                    CompositionLocalProvider(
                        LocalVerticalScrollableState provides scrollState,
                        LocalVerticalScrollableRect provides rect,
                    ) {
                        // Caller content sits inside the providers, so it can read the scroll
                        // position and the column bounds without extra parameters.
                        content()
                    }
                }
            )
        }
    )
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun VerticalScrollable(
    scrollbarAdapter: ScrollbarAdapter,
    modifier: Modifier = Modifier,
    paddings: PaddingValues = PaddingValues(0.unit, DEFAULT_BLINKER_SIZE),
    topBlinker: @Composable BoxScope.(topPadding: Dp) -> Unit = ComposableSingletonsScrollableColumn.defaultTopBlinker,
    bottomBlinker: @Composable BoxScope.(bottomPadding: Dp) -> Unit = ComposableSingletonsScrollableColumn.defaultBottomBlinker,
    scrollbarPaddings: PaddingValues = DefaultScrollbarPaddings,
    content: @Composable () -> Unit
) {
    // Visibility follows the pointer: true while it hovers inside the Box, false after it leaves.
    var scrollbarVisibleState by remember { mutableStateOf(false) }

    // Both handlers return false, leaving the move events unconsumed so children still receive
    // them.
    Box(
        modifier = modifier
            .pointerMoveFilter(
                onExit = { scrollbarVisibleState = false; false },
                onEnter = { scrollbarVisibleState = true; false },
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Box draws children in declaration order, so the top blinker lies beneath the content.
        topBlinker(paddings.calculateTopPadding())

        content()

        // Aligned to TopEnd inside the Box, the scrollbar overlaps the content's right edge
        // instead of taking layout width.
        VerticalScrollbar(
            scrollbarVisibleState,
            scrollbarAdapter,
            Modifier.align(Alignment.TopEnd),
            paddings = scrollbarPaddings
        )

        // Added last, the bottom blinker draws over both the content and the scrollbar.
        bottomBlinker(paddings.calculateBottomPadding())
    }
}
