/*
 * Renders one disabled text button whose click handler does nothing.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import jewel.Button

internal val KitchenSinkDisabledButtonRow =
    @Composable
    fun RowScope.() {
        Button(textContent = "Button text disabled", onClick = {}, enabled = false, text = true)
    }
