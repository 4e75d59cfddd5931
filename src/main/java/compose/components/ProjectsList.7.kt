package compose.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalDensity
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LazyColumnWithKeyboardNavigation(
    items: List<ListItem>,
    state: LazyListState,
    contentPadding: PaddingValues,
) {
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val mutex = remember { Mutex() }
    // -1 means nothing is selected.
    var currentIndex by remember { mutableStateOf(-1) }
    var currentKey by remember { mutableStateOf<String?>(null) }

    // Handle auto scroll when keyboard navigating
    fun moveSelectionBy(delta: Int) {
        if (delta == 0) {
            return
        }
        // Padding is in dp and layout offsets are in pixels; 16dp at density 2.0 gives 32 px.
        val pixelPaddingTop = (contentPadding.calculateTopPadding().value * density.density).toInt()
        val pixelPaddingBottom = (contentPadding.calculateBottomPadding().value * density.density).toInt()
        // Only allow one selection move at a time.
        scope.launch {
            // The lock makes moves run one after another, so each reads the index the previous
            // move left rather than a stale one.
            mutex.withLock {
                try {
                    // Range is -1 to size-1; an empty list keeps it at -1.
                    currentIndex =
                        (currentIndex + delta).coerceIn(-1, items.size - 1)
                    // Skip over header items
                    while (
                        currentIndex > -1 && currentIndex < items.size - 1 &&
                        items[currentIndex].isHeader()
                    ) {
                        // Stops at -1 or the last index, so the loop always ends.
                        currentIndex =
                            (currentIndex + delta).coerceIn(-1, items.size - 1)
                    }
                    if (currentIndex != -1) {
                        currentKey = items[currentIndex].key
                        // Scroll to item if it's not fully visible
                        if (
                            state.layoutInfo.visibleItemsInfo
                                .none { it.index == currentIndex &&
                                it.offset >= state.layoutInfo.viewportStartOffset + pixelPaddingTop &&
                                it.offset + it.size <= state.layoutInfo.viewportEndOffset - pixelPaddingBottom
                                }
                        ) {
                            // An item counts as visible only when fully inside the viewport minus
                            // padding.
                            state.animateScrollToItem(currentIndex)
                        }
                    } else {
                        // We've iterated off the top
                        currentKey = null
                        state.animateScrollToItem(0)
                    }
                } catch (t: Throwable) {
                    Logger.error(t)
                }
            }
        }
    }
}
