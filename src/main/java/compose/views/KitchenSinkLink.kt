/*
 * Row-scoped composable lambda that shows a Link with default settings and a click handler that
 * does nothing.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import compose.components.Link

internal val kitchenSinkLink: @Composable RowScope.() -> Unit = {
    // Default Link
    Link(
        text = "Link",
        onClick = {}
    )

}
