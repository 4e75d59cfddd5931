package compose.jewel

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.ExternalResourceLoader
import com.jetbrains.toolbox.demo.LocalExternalResourceLoader

import jewel.unit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data
import org.jetbrains.skia.Image
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

class Elements {
    companion object{
        internal val paddingRatios = mapOf(
            "h1" to 0.67F,
            "h2" to 0.83F,
            "h3" to 1.0F,
            "h4" to 1.33F,
            "h5" to 1.67F,
            "h6" to 2.33F,
            "p" to 0.25F
        )
            /**
             * Renders an HTML header
             * @param level the level of the header (h1..h6)
             * @param nodes the node representing the header
             * @param style the style to use to display the header
             */
            @Composable
            fun Header(level: Int, nodes: List<Node>, style: TextStyle) {
                // In a dark theme the header text is forced to white instead of the theme's
                // onBackground color.
                val textColor = if (MaterialTheme.colors.isLight)
                    MaterialTheme.colors.onBackground
                else
                    Color.White
                CompositionLocalProvider(
                    LocalContentColor provides textColor
                ) {
                    PaddedHeaderContent(style, level, nodes)()
                }
            }


            /**
             * Renders an HTML paragraph
             * @param nodes the node representing the paragraph
             * @param style the style to use to display the paragraph
             */
            @Composable
            fun Paragraph(nodes: List<Node>, style: TextStyle) {
                // getValue throws if the key is missing, so "p" must stay in paddingRatios.
                val padding =
                    verticalPaddings(style.fontSize.value, paddingRatios.getValue("p"))
                Content(nodes, style, modifier = Modifier.padding(padding))
            }


            /**
             * Renders an HTML li
             * @param nodes the li children
             */
            @Composable
            fun Li(nodes: List<Node>, style: TextStyle) {
                Row(verticalAlignment = Alignment.Top) {
                    Content(
                        listOf(TextNode(computeListBullet(nodes.firstOrNull()))),
                        style,
                        modifier = Modifier.padding(end = 1.unit)
                    )
                    // The bullet and the item content sit side by side, both aligned to the top,
                    // so multi-line items keep their bullet on the first line.
                    Column(verticalArrangement = Arrangement.Top) { Container(nodes) }
                }
            }


            /**
             * Computes bullet point for a list item
             * @param node either a li element or one of its children
             */
            private fun computeListBullet(node: Node?): String {
                // A node outside any ol or ul gets an empty bullet. A missing first node gets one
                // too.
                val parentList = node?.parentList() ?: return ""
                return if (parentList.tagName() == "ol") {
                    // The number is the 1-based position of the node's parent among the li
                    // children of the list. This assumes the first node is a direct child of the
                    // li.
                    val allItems = parentList.children().filter { it.tagName() == "li" }
                    (allItems.indexOf(node.parent()) + 1).toString() + "."
                } else if (parentList.parent()?.tagName() == "li") {
                    "\u25e6"
                } else {
                    "\u2022"
                }
            }

            /**
             * Get the enclosing list for a node
             */
            private fun Node.parentList(): Element? {
                // Walks up from the node itself, so a node that is itself an ol or ul is returned
                // as its own list.
                var temp: Node? = this
                while (temp != null) {
                    if (temp is Element && (temp.tagName() == "ol" || temp.tagName() == "ul"))
                        return temp
                    temp = temp.parent()
                }
                return null
            }

            /**
             * Renders an HTML img
             * @param node the node representing the element
             */
            @Composable
            fun Img(node: Node) {
                val loader = LocalExternalResourceLoader.current
                val src = node.attr("src")
                // The bytes start out empty and are replaced once loadImage fills the state. That
                // change recomposes this function with the decoded image.
                val data = remember { mutableStateOf(ByteArray(0)) }
                val scope = rememberCoroutineScope()
                // Keyed on src, so a changed src restarts the load, while recompositions with the
                // same src do not reload it.
                LaunchedEffect(src) { loadImage(scope, data, loader, src) }
                // Nothing is drawn until bytes arrive; an empty array (not loaded yet, or a failed
                // load) cannot be decoded.
                if (data.value.isEmpty()) return
                // Data that cannot be decoded as an image draws nothing.
                val image = try {
                    Image.makeFromEncoded(data.value)
                } catch (e: Exception) {
                    return
                }
                if (src.endsWith(".gif")) {
                    val widthAttr = node.attr("width").toIntOrNull()
                    val heightAttr = node.attr("height").toIntOrNull()
                    val ratio = 1f * image.width / image.height
                    // Evaluate the width to use. If width isn't specified but height is, width will be height * ratio.
                    val widthToUse = widthAttr ?: heightAttr?.let { (it * ratio).toInt() }
                    // Width is capped at 392 and the height is derived from it, so the aspect
                    // ratio holds even when both width and height attributes are given. Example: a
                    // 800x400 gif with no attributes gives ratio 2, width 392 and height 196.
                    val clippedWidth = (widthToUse ?: image.width).coerceAtMost(392)
                    val clippedHeight = clippedWidth / ratio
                    val scalingX = clippedWidth.toFloat() / image.width
                    // Account for the width and height attributes potentially conflicting, to preserve the correct ratio.
                    val scalingY = clippedHeight / image.height
                    // The canvas takes the size the scaled frames are drawn at (pixels, so through the density).
                    GifAnimation(
                        Codec.makeFromData(Data.makeFromBytes(data.value)),
                        scalingX,
                        scalingY,
                        with(LocalDensity.current) { Modifier.size(clippedWidth.toDp(), clippedHeight.toDp()) }
                    )
                } else {
                    Image(image.toComposeImageBitmap(), node.attr("alt"))
                }
            }

            /**
             * Only top padding scales with the font size, and bottom stays 0. Example: a 16 sp
             * font with the "p" ratio 0.25 gives 4 dp on top.
             */
            internal fun verticalPaddings(fontSize: Float, paddingRatio: Float) =
                PaddingValues(top = (fontSize * paddingRatio).dp, bottom = 0.dp)

    }
}

/**
 * Fetches [src] through [loader] in [scope] and puts its bytes in [data] (empty when the load fails).
 */
private fun loadImage(scope: CoroutineScope, data: MutableState<ByteArray>, loader: ExternalResourceLoader, src: String) {
    scope.launch { data.value = loader.load(src) }
}
