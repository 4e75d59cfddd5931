/*
 * Row-scoped composable lambda that shows a Link marked external, which is given a fixed URL and
 * no onClick handler.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import compose.components.Link

internal val kitchenSinkLinkExternal: @Composable RowScope.() -> Unit = {

    Link(

            text = "Link external",

            url = "https://company.example/",

            external = true

    )
}
