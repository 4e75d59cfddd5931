package jewel

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate

import compose.components.decorations.defaultTween

import jewel.icons.Icon
import jewel.icons.icon.Expand

/**
 * ## Select
 *
 * A select component that displays a list of items and allows the user to select one.
 *
 * @param items The list of items to display in the dropdown
 * @param selectedValue The currently selected value
 * @param onSelectedChange The callback to call when the selected value changes
 * @param modifier The modifier to apply to the select
 * @param anchorModifier The modifier to apply to the anchor
 * @param dropdownMenuModifier The modifier to apply to the dropdown menu
 * @param expandedState The state of the dropdown menu
 */
@Composable
fun <T> Select(
    items: List<DropdownItem<T>>,
    selectedValue: T,
    onSelectedChange: (T) -> Unit,
    modifier: Modifier = Modifier,
    anchorModifier: Modifier = Modifier,
    dropdownMenuModifier: Modifier = Modifier,
    expandedState: MutableState<Boolean> = remember { mutableStateOf(false) }
) {
    // Remembered once, so a later change to selectedValue or items from the caller does not update
    // the shown item; only a pick made through the dropdown does.
    var selectedItem by remember { mutableStateOf(items.findItem(selectedValue)) }
    // Expand icon points at 90 degrees when closed and turns to 270 when open, animated over 120
    // ms.
    val iconRotateAngle =
        animateFloatAsState(
            if (expandedState.value) 270f else 90f,
            defaultTween(120)
        )

    // The select's anchorModifier goes to the inner Row, and dropdownMenuModifier to the menu.
    Dropdown(
        items = items,
        onItemClick = { value ->
            selectedItem = items.findItem(value)
            onSelectedChange(value)
        },
        modifier = modifier,
        dropdownMenuModifier = dropdownMenuModifier,
        expandedState = expandedState,
        anchorIndication = NoIndication
    ) {
        Row(
            modifier = anchorModifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The anchor shows the selected item's own content, followed by the expand icon.
            selectedItem.content(this)
            Icon(Icon.Expand, "Select", modifier = Modifier.padding(start = 0.25.unit).rotate(iconRotateAngle.value).size(1.5.unit))
        }
    }
}

/**
 * Returns the first item whose value equals selectedValue; throws NoSuchElementException when no
 * item matches, including when the list is empty.
 */
private fun <T> List<DropdownItem<T>>.findItem(selectedValue: T) = this.first { it.value == selectedValue }
