/*
 * Renders heading nodes with vertical padding computed from the style's font size and a ratio
 * looked up per heading level, then passes them to the shared content renderer.
 */
package compose.jewel

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import org.jsoup.nodes.Node

internal class PaddedHeaderContent(
    private val style: TextStyle,
    private val level: Int,
    private val nodes: List<Node>
) {
    @Composable
    operator fun invoke() {
        val vPadding =
            Elements.verticalPaddings(
                style.fontSize.value,
                Elements.paddingRatios.getValue("h$level").toFloat()
            )
        Content(nodes, style, Modifier.padding(vPadding), false)
    }
}
