package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import compose.components.LinkButton

/**
 * Row entry showing a link button that carries the external-link icon.
 */
internal object ExternalLinkButtonSample {
    /**
     * enabled is not passed, so the link button's own default decides whether clicks arrive.
     */
    @Composable
    operator fun RowScope.invoke() {
        // The external flag adds the icon, and the click only prints a line.
        LinkButton(text = "Link button external", onClick = { println("button clicked") }, external = true)
    }
}
