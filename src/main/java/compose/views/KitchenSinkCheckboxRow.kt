package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import compose.components.layout.HorizontalZebra

import jewel.Checkbox
import jewel.getUnit

internal val KitchenSinkCheckboxRow =
    @Composable
    fun RowScope.() {
        // One state backs both checkboxes, so toggling the enabled one also changes the shown
        // value of the disabled one.
        val checkboxState = remember { mutableStateOf(false) }
        HorizontalZebra(gap = getUnit(2)) {
            Checkbox(
                labelText = "Checkbox",
                state = checkboxState.value,
                onChange = remember(checkboxState) {
                    object : (Boolean) -> Unit {
                        override fun invoke(it: Boolean) {
                            checkboxState.value = it
                        }
                    }
                }
            )

            // Disabled with a no-op handler; it only mirrors the first checkbox's value.
            Checkbox(
                labelText = "Checkbox disabled",
                enabled = false,
                state = checkboxState.value,
                onChange = {}
            )
        }
    }
