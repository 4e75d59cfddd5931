/*
 * Keyboard handler for the dropdown that returns true when it consumes an event. It branches on
 * the AWT event id, so events without an underlying AWT event are never consumed. Navigation only
 * rewrites selectedIndexState through the items list helpers. Enter collapses the menu and passes
 * the selected item's value to onItemClick, while Escape delegates to handleClose.
 */
package jewel

import androidx.compose.runtime.MutableState
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import java.awt.event.KeyEvent as AwtKeyEvent

// Arrow keys move the selection on press; Enter and Escape act on release.
internal class DropdownMenuKeyHandler<T>(
    private val items: List<DropdownItem<T>>,
    private val expandedState: MutableState<Boolean>,
    private val onItemClick: (value: T) -> Unit,
    private val handleClose: () -> Unit,
    private val selectedIndexState: MutableState<Int>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = when (event.awtEventOrNull?.id) {
        AwtKeyEvent.KEY_PRESSED /* 401 */ -> {
            when (event.key) {
                Key.DirectionUp -> {
                    // With Meta or Alt held, Up jumps to the first item instead of stepping back
                    // from the current index.
                    if (event.isMetaPressed || event.isAltPressed) {
                        selectedIndexState.value = items.getFirstItemIndex()
                    } else {
                        selectedIndexState.value = items.getPrevItemIndex(selectedIndexState.value)
                    }
                    true
                }

                Key.DirectionDown -> {
                    // With Meta or Alt held, Down jumps straight to the last item.
                    if (event.isMetaPressed || event.isAltPressed) {
                        selectedIndexState.value = items.getLastItemIndex()
                    } else {
                        selectedIndexState.value = items.getNextItemIndex(selectedIndexState.value)
                    }
                    true
                }

                else -> false
            }
        }

        AwtKeyEvent.KEY_RELEASED /* 402 */ -> {
            when (event.key) {
                // A value of -1 means nothing is selected, so Enter is left unconsumed for other
                // handlers.
                Key.Enter -> if (selectedIndexState.value == -1) {
                    false
                } else {
                    val item = items[selectedIndexState.value]
                    // The menu collapses before the callback runs, in the same order as the click
                    // path in DropdownMenuContent.
                    expandedState.value = false
                    onItemClick(item.value)
                    true
                }

                Key.Escape -> {
                    handleClose()
                    true
                }

                else -> false
            }
        }

        else -> {
            false
        }
    }
}
