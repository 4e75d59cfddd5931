/*
 * Row-scoped composable lambda that shows a plain Label with the fixed text "Label".
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Label

internal val kitchenSinkLabel: @Composable RowScope.() -> Unit = {
    Label(text = "Label")

}
