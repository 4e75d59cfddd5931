/*
 * Renders one read-only Input that uses the same string as its value, placeholder and label.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Input

internal object ReadonlyInputSample {
    @Composable
    operator fun RowScope.invoke() {
        Input("Input readonly", onValueChange = {}, placeholder = "Input readonly", readOnly = true, label = "Input readonly")
    }
}
