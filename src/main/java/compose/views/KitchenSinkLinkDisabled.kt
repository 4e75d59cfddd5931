/*
 * Row-scoped composable lambda that shows a Link with enabled set to false, so it shows the
 * disabled state, and an empty click handler.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import compose.components.Link

internal val kitchenSinkLinkDisabled: @Composable RowScope.() -> Unit = {

    Link(

            text = "Link disabled",

            onClick = {},

            enabled = false

    )
}
