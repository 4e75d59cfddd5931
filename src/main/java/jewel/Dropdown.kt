/*
 * Renders a dropdown made of an anchor and a Material DropdownMenu whose rows are DropdownItem
 * values. Clicking the anchor toggles the shared expandedState. That same state drives the menu,
 * the dismiss callback, the key handler and the blocking overlay's displayed flag. The index
 * helpers below move through the item list while skipping items whose clickable flag is false. A
 * keyboard selection is kept in selectedIndexState, which starts at -1, and each row is
 * highlighted when it is selected or hovered.
 */
package jewel

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.Indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material.ContentAlpha
import androidx.compose.material.DropdownMenu
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalElevationOverlay
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerMoveFilter
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.DpOffset
import compose.jewel.cursor
import com.jetbrains.toolbox.demo.LocalTestingEnvironment
import unnamed.MENU_HOVER_BACKGROUND

/**
 * Applied last in each row's modifier chain, so it insets the content inside the area that shows
 * the hover background and takes clicks.
 */
internal val DefaultDropdownItemPadding = PaddingValues(
    horizontal = 2.unit,
    vertical = 1.unit,
)

/**
 * Wraps a plain string as the item's content by building a DropdownItem whose content lambda just
 * emits Text(text).
 */
fun <T> DropdownItem(
    text: String,
    value: T,
    enabled: Boolean = true,
    readOnly: Boolean = false,
): DropdownItem<T> {
    return DropdownItem(
        value = value,
        enabled = enabled,
        readOnly = readOnly,
        content = { Text(text) }
    )
}

/**
 * Scans the whole list and keeps the last clickable index below selectedIndex, so it never wraps
 * around. For example, with clickable flags [true, false, true], selected 2 gives 0, selected 0
 * stays 0, and -1 (out of range) gives the last clickable index, 2.
 */
internal fun <T> List<DropdownItem<T>>.getPrevItemIndex(selectedIndex: Int): Int {
    return if (selectedIndex in indices) {
        var lastDifferentAfterIt = -1
        for ((index, item) in withIndex()) {
            if (index < selectedIndex && item.clickable) {
                lastDifferentAfterIt = index
            }
        }
        lastDifferentAfterIt.takeIf { it != -1 } ?: selectedIndex
    } else {
        getLastItemIndex()
    }
}

/**
 * Finds the first clickable index above selectedIndex, or stays at selectedIndex when there is
 * none. For example, with flags [false, true, false], selected 1 stays 1 and -1 gives 1.
 */
internal fun <T> List<DropdownItem<T>>.getNextItemIndex(selectedIndex: Int): Int {
    return if (selectedIndex in indices) {
        val firstDifferentAfterIt = this
            .withIndex()
            .firstOrNull { (index, item) -> index > selectedIndex && item.clickable }?.index
            ?: -1
        firstDifferentAfterIt.takeIf { it != -1 } ?: selectedIndex
    } else {
        getFirstItemIndex()
    }
}

/**
 * Returns -1 when the list is empty or no item is clickable, so the out-of-range branches of the
 * previous and next helpers can also return -1.
 */
internal fun <T> List<DropdownItem<T>>.getFirstItemIndex(): Int {
    for ((index, item) in withIndex()) {
        if (item.clickable) {
            return index
        }
    }
    return -1
}

internal fun <T> List<DropdownItem<T>>.getLastItemIndex(): Int {
    // reversed() on the indexed values walks from the end, so the first match is the highest
    // clickable index.
    for ((index, item) in withIndex().reversed()) {
        if (item.clickable) {
            return index
        }
    }
    return -1
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun <T> DropdownItem(
    item: DropdownItem<T>,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Switches the row between a raw press-to-release check and a plain Release listener.
    val testingEnvironment = LocalTestingEnvironment.current

    // This hover flag belongs to each row, and the pointer callbacks return false so they don't
    // consume the move events.
    var hovered by remember { mutableStateOf(false) }
    // This is worked out here from readOnly and enabled, not read from item.clickable. It controls
    // the background, the hand cursor and whether any click handler is attached.
    val clickable = !item.readOnly && item.enabled

    Row(
        modifier = Modifier
            .background(
                when {
                    !clickable -> Color.Transparent
                    // Keyboard selection and hover use the same highlight, and a row that can't be
                    // clicked is never highlighted even when its index is selected.
                    selected || hovered -> MENU_HOVER_BACKGROUND.current
                    else -> Color.Transparent
                }
            )
            .fillMaxWidth()
            .sizeIn(
                minWidth = 160.dp,
                minHeight = 4.unit,
                maxWidth = 280.dp,
            )
            .cursor(
                PointerIcon.Hand,
                enabled = clickable,
            )
            .pointerMoveFilter(
                onEnter = {
                    hovered = true
                    false
                },
                onExit = {
                    hovered = false
                    false
                }
            )
            .let { modifier ->
                if (!clickable) {
                    // Rows that can't be clicked get no pointer handler, so onClick can't fire for
                    // them.
                    modifier
                } else if (testingEnvironment) {
                    // Clicks are detected from the press-to-release transition of the first pointer change
                    modifier.onPointerEvent(PointerEventType.Unknown) { event ->
                        if (event.changes[0].pressed.not() && event.changes[0].previousPressed) {
                            onClick()
                        }
                    }
                } else {
                    // This fires on any Release event delivered to the row. It does not check that
                    // the press also began inside the row.
                    modifier.onPointerEvent(PointerEventType.Release) {
                        onClick()
                    }
                }
            }
            .padding(DefaultDropdownItemPadding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // readOnly is checked first, so a read-only row stays at 0.74 even when it is also
        // disabled, and only editable disabled rows drop to 0.38.
        val contentAlpha = when {
            item.readOnly -> 0.74f
            item.enabled -> 1.0f
            else -> 0.38f
        }
        CompositionLocalProvider(
            LocalContentAlpha provides contentAlpha,
            LocalTextStyle provides MaterialTheme.typography.body1,
        ) {
            // The content runs with the Row's RowScope receiver, inside the alpha and text style
            // provided above.
            item.content(this)
        }
    }
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun <T> Dropdown(
    items: List<DropdownItem<T>>,
    onItemClick: (T) -> Unit,
    onClose: () -> Unit = {},
    onOpen: () -> Unit = {},
    modifier: Modifier = Modifier,
    dropdownMenuModifier: Modifier = Modifier,
    enabled: Boolean = true,
    expandedState: MutableState<Boolean> = remember { mutableStateOf(false) },
    anchorIndication: Indication? = ripple(),
    anchor: @Composable () -> Unit,
) {
    // The overlay may be null. The effects below then skip the update through the safe call.
    val overlay = LocalBlockingOverlayState.current
    val dropdownFocusRequester = remember { FocusRequester() }
    val interactionSource = remember { MutableInteractionSource() }
    // -1 lies outside any list's indices, so the next and previous helpers treat it as having no
    // selection and jump to the first or last clickable item.
    val selectedIndexState = remember { mutableStateOf(-1) }
    // Shared by the menu's dismiss request and the key handler, so both close paths set expanded
    // to false and then call onClose.
    val onDialogClose = remember {
        {
            expandedState.value = false
            onClose()
        }
    }
    Box(
        modifier = modifier
            .onPreviewKeyEvent { event -> false }
            .clickable(
                interactionSource = interactionSource,
                indication = anchorIndication,
                enabled = enabled,
                role = Role.Button,
                onClick = remember(expandedState, onOpen, onClose) {
                    {
                        // The flag is toggled first, and its new value decides whether onOpen or
                        // onClose is called. The remember keys rebuild this lambda when the state
                        // or either callback changes.
                        expandedState.value = !expandedState.value
                        if (expandedState.value) {
                            onOpen()
                        } else {
                            onClose()
                        }
                    }
                }
            )
            .cursor(PointerIcon.Hand, enabled = enabled),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // A disabled anchor is dimmed to ContentAlpha.disabled, while an enabled one keeps the
            // inherited alpha.
            val contentAlpha = when {
                enabled -> LocalContentAlpha.current
                else -> ContentAlpha.disabled
            }
            CompositionLocalProvider(
                LocalContentAlpha provides contentAlpha
            ) {
                anchor()
            }
        }

        // The elevation overlay is overridden only for the menu subtree, not for the anchor.
        CompositionLocalProvider(
            LocalElevationOverlay provides DropdownElevationOverlay,
        ) {
            // The focusRequester and focusable modifiers let the menu hold focus, so its preview
            // key handler can see key events. The caller's dropdownMenuModifier is appended after
            // the handler.
            DropdownMenu(
                expanded = expandedState.value,
                onDismissRequest = { onDialogClose() },
                modifier = Modifier
                    .focusRequester(dropdownFocusRequester)
                    .focusable()
                    .onPreviewKeyEvent(DropdownMenuKeyHandler(items, expandedState, onItemClick, onDialogClose, selectedIndexState))
                    .then(dropdownMenuModifier),
                offset = DpOffset(0.dp, 1.unit),
            ) {
                // DropdownMenuContent returns a content function, which is then called with the
                // menu's own scope as receiver.
                DropdownMenuContent(items, expandedState, selectedIndexState, onItemClick, dropdownFocusRequester)(this)
            }
        }
    }

    // Restarts each time expanded changes and copies the new value into the overlay's displayed
    // flag.
    LaunchedEffect(expandedState.value) {
        overlay?.displayed = expandedState.value
    }

    // Keyed on Unit, so it is set up once when Dropdown enters composition, and the returned
    // result is disposed when Dropdown leaves it.
    DisposableEffect(Unit) {
        BlockingOverlayDisposeResult(overlay)
    }
}
