/*
 * Renders the dropdown's items inside a column: the shared Delimiter becomes a padded divider, and
 * every other entry becomes a selectable row. Clicking a row collapses the menu through
 * expandedState before passing the item's value to onItemClick. Focus and selection follow
 * expandedState: opening requests focus, and closing frees it and resets the selected index to -1,
 * meaning nothing is selected.
 */
package jewel

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.TabRowDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import unnamed.DIVIDER_COLOR

internal class DropdownMenuContent<T>(
    private val items: List<DropdownItem<T>>,
    private val expandedState: MutableState<Boolean>,
    private val selectedIndexState: MutableState<Int>,
    private val onItemClick: (T) -> Unit,
    private val dropdownFocusRequester: FocusRequester,
) {

    @Composable
    operator fun invoke(columnScope: ColumnScope): Unit = with(columnScope) {
        items.mapIndexed { index, item ->
            // Draw a divider for the delimiter item
            if (item === DropdownItem.Delimiter) {
                TabRowDefaults.Divider(
                    modifier = Modifier.padding(DefaultDropdownItemPadding),
                    color = DIVIDER_COLOR.current,
                )
            } else {
                DropdownItem(
                    item = item,
                    selected = selectedIndexState.value == index,
                    onClick = {
                        expandedState.value = false
                        onItemClick(item.value)
                    },
                )
                // Keyed on expandedState, so the effect restarts whenever the menu opens or
                // closes; one such effect is launched for each non-delimiter item.
                LaunchedEffect(expandedState.value) {
                    if (expandedState.value) {
                        dropdownFocusRequester.requestFocus()
                    } else {
                        dropdownFocusRequester.freeFocus()
                        selectedIndexState.value = -1
                    }
                }
            }
        }
    }
}
