/*
 * Renders a three-item radio group. The selection lives in a remembered string state that starts
 * at the first item's value, and the callback stores each value it receives.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import jewel.RadioButtonGroup
import jewel.RadioItem

import unnamed.WARNING_TEXT_COLOR

internal val KitchenSinkRadioRow =
    @Composable
    fun RowScope.() {
        // The list is rebuilt on each recomposition. Item 2 takes its color from
        // WARNING_TEXT_COLOR.current, and item 3 is disabled.
        val data = listOf(
            RadioItem("Item 1", "1", "Item 1 description"),
            RadioItem("Item 2", "2", "Item 2 description", WARNING_TEXT_COLOR.current),
            RadioItem("Item 3 disabled", "3", "Item 3 description", enabled = false)
        )
        // data[0] is read only on first composition, so later rebuilds of data don't reset the
        // selection.
        val radioButtonGroupState = remember { mutableStateOf(data[0].value) }
        RadioButtonGroup(
            items = data,
            selectedValue = radioButtonGroupState.value,
            onCheckedChange = remember(radioButtonGroupState) {
                // Remembered per state object, so the group gets the same callback instance on
                // every recomposition.
                object : (String) -> Unit {
                    override fun invoke(value: String) {
                        radioButtonGroupState.value = value
                    }
                }
            }
        )
    }
