/*
 * Supplies row content holding a single default button whose click does nothing.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Button

val DefaultButtonRowContent: @Composable RowScope.() -> Unit = {
    Button("Button default", onClick = {})
}
