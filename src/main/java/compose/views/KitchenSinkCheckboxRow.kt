/*
 * Builds a row of two checkboxes that share one remembered boolean. The first writes to it, and
 * the second is disabled and only reflects it.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import compose.components.layout.HorizontalZebra

import jewel.Checkbox
import jewel.unit

internal val KitchenSinkCheckboxRow =
    @Composable
    fun RowScope.() {
        // Starts unchecked and survives recomposition. Both checkboxes read .value, so both
        // recompose when it changes.
        val checkboxState = remember { mutableStateOf(false) }
        HorizontalZebra(2.unit) {
            Checkbox(
                label = "Checkbox",
                checked = checkboxState.value,
                onCheckedChange = remember(checkboxState) {
                    object : (Boolean) -> Unit {
                        override fun invoke(checked: Boolean) {
                            checkboxState.value = checked
                        }
                    }
                }
            )

            // Shows whatever the first checkbox set, because its no-op handler never writes the
            // state.
            Checkbox(
                label = "Checkbox disabled",
                enabled = false,
                checked = checkboxState.value,
                onCheckedChange = {}
            )
        }
    }
