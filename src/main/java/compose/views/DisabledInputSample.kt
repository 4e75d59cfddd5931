/*
 * Renders one disabled Input that uses the same string as its value, placeholder and label.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Input

internal object DisabledInputSample {
    @Composable
    operator fun RowScope.invoke() {
        Input("Input disabled", enabled = false, onValueChange = {}, placeholder = "Input disabled", label = "Input disabled")
    }
}
