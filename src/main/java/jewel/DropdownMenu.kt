package jewel

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * A [Select] over [dropdown] showing [selectedItem]; [onSelect] gets the value picked.
 */
@Composable
fun <T> DropdownMenu(
    dropdown: List<DropdownItem<T>>,
    selectedItem: T,
    modifier: Modifier = Modifier,
    onSelect: (T) -> Unit,
) {
    // Passes the same arguments straight through; [Select] takes onSelect before modifier.
    Select(dropdown, selectedItem, onSelect, modifier)
}
