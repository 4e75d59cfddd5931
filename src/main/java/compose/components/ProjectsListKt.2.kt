package compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalDensity
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import unnamed.DisposableShortcutSubscription
import unnamed.ShortcutSubscriptionScope

// This part of the file holds the keyboard-navigation list: it keeps the current
// index and key as state, moves the selection when the shortcuts fire, and lays
// out the items, with headers shown as sticky headers.
//
// Members declared in other parts and used here:
//   fun currentKeyValue(currentKeyState: MutableState<String?>): String?
//   fun setCurrentIndex(currentIndexState: MutableState<Int>, value: Int)
//   fun currentIndexValue(currentIndexState: MutableState<Int>): Int
//   fun setCurrentKey(currentKeyState: MutableState<String?>, value: String?)
@ExperimentalComposeUiApi
@Composable
fun LazyColumnWithKeyboardNavigation(
    items: List<ListItem>,
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
    preselectFirst: Boolean = false,
    contentPadding: PaddingValues = PaddingValues(),
) {
    val density = LocalDensity.current
    // -1 means nothing is selected. The index and the key are always updated together.
    val currentIndexState: MutableState<Int> = remember { mutableStateOf(-1) }
    val currentKeyState: MutableState<String?> = remember { mutableStateOf(null) }
    val scope = rememberCoroutineScope()
    val mutex = remember { Mutex() }
    // Runs again whenever the list or preselectFirst changes. It holds the mutex that the shortcut
    // actions also receive, so recomputing the selection never interleaves with a key-driven move.
    LaunchedEffect(items, preselectFirst) {
        mutex.withLock {
            // The selection follows the item's key, not its position. For example, if "B" is
            // selected in [header, A, B] and the list becomes [header, B], the index becomes 1. If
            // no item has the stored key, the index becomes -1.
            setCurrentIndex(currentIndexState, items.indexOfFirst { it.key == currentKeyValue(currentKeyState) })
            if (currentIndexValue(currentIndexState) == -1) {
                // Drops a stale key so that a removed item is not reselected if it reappears
                // later.
                setCurrentKey(currentKeyState,null)
            }
            if (preselectFirst && currentIndexValue(currentIndexState) == -1) {
                // Headers are never selected. If the list is empty or holds only headers, the
                // index stays -1 and the key stays null.
                setCurrentIndex(currentIndexState, items.indexOfFirst { !it.isHeader() })
                if (currentIndexValue(currentIndexState) != -1) {
                    setCurrentKey(currentKeyState, items[currentIndexValue(currentIndexState)].key)
                }
            }
        }
    }

    // Keyed on items, so the shortcuts are resubscribed with the current list rather than a stale
    // one.
    DisposableShortcutSubscription(items) { shortcutScope: ShortcutSubscriptionScope ->
        shortcutScope.addShortcut(
            key = Key.Home,
            notWithActionKey = true,
            action = homeShortcutAction(items, currentIndexState, contentPadding, density, scope, mutex, state, currentKeyState)
        )
        shortcutScope.addShortcut(
            key = Key.MoveEnd,
            notWithActionKey = true,
            action = moveEndShortcutAction(items, contentPadding, density, scope, mutex, state, currentIndexState, currentKeyState)
        )
        shortcutScope.addShortcut(
            key = Key.PageUp,
            notWithActionKey = true,
            action = pageUpShortcutAction(state, items, currentIndexState, contentPadding, density, scope, mutex, currentKeyState)
        )
        shortcutScope.addShortcut(
            key = Key.PageDown,
            notWithActionKey = true,
            action = pageDownShortcutAction(items, state, contentPadding, density, scope, mutex, currentIndexState, currentKeyState)
        )
        shortcutScope.addShortcut(
            key = Key.DirectionDown,
            notWithActionKey = true,
            action = directionDownShortcutAction(items, contentPadding, density, scope, mutex, state, currentIndexState, currentKeyState)
        )
        shortcutScope.addShortcut(
            key = Key.DirectionUp,
            notWithActionKey = true,
            action = directionUpShortcutAction(items, contentPadding, density, scope, mutex, state, currentIndexState, currentKeyState)
        )
        shortcutScope.addShortcut(
            key = Key.Enter,
            action = enterShortcutAction(scope, mutex, items, currentIndexState)
        )
    }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colors.surface),
        state = state,
        contentPadding = contentPadding
    ) {
        // The index passed to each row is its position in the full list, headers included, which
        // is the same scale as currentIndexState.
        items.forEachIndexed { index, listItem ->
            when {
                listItem.isHeader() -> {
                    // LazyColumn needs keys to be unique across headers and items.
                    stickyHeader(key = listItem.key) { LazyColumnStickyHeader(listItem) }
                }
                else -> {
                    item(key = listItem.key) { LazyColumnItem(listItem, index, currentIndexState) }
                }
            }
        }
    }
}
