/*
 * Renders an HTML fragment with Compose by parsing it with Jsoup, stamping each link with a
 * sequential id and a hover color, and walking the resulting node tree. Container splits sibling
 * nodes into alternating inline and block runs, sends block elements to per-tag helpers or nested
 * containers, and hands each inline run to Content as one paragraph. Content flattens its nodes
 * into a single AnnotatedString through processNodes and keeps the hovered link id, the cursor and
 * the last text layout, so pointer positions can be mapped back to the "link" and "linkId"
 * annotations. Inline images load asynchronously through loadInlineImage into a snapshot state map
 * keyed by source, so the text recomposes when an image arrives. The resource loader session spans
 * the time SimpleHtmlView stays in composition.
 */
package compose.jewel

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.Colors
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.pointerMoveFilter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jetbrains.toolbox.ExternalResourceLoader
import com.jetbrains.toolbox.demo.LocalExternalResourceLoader
import com.jetbrains.toolbox.demo.LocalOsIntegration

import jewel.ExternalLinkIcon
import jewel.monospaceFont
import jewel.unit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.jetbrains.skia.Image
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

import unnamed.LINK_HOVER_COLOR

/**
 * Matches runs of space, tab, carriage return and line feed only; each run collapses to one space,
 * and other whitespace characters are left as they are.
 */
private val whitespaces = "[ \\t\\r\\n]+".toRegex()

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SimpleHtmlView(
    html: String,
    modifier: Modifier = Modifier,
) {
    val resourceLoader = LocalExternalResourceLoader.current
    // Keyed on Unit, so the session starts once when the view enters composition and ends on the
    // loader captured then, even if the local provides a different loader later.
    DisposableEffect(Unit) {
        resourceLoader.startSession()
        onDispose {
            resourceLoader.endSession()
        }
    }

    Column(modifier = modifier) {
        // The fragment is parsed again whenever this column recomposes, so the ids and hover
        // colors below are reassigned on a fresh tree each time.
        val body = Jsoup.parseBodyFragment(html).body()
        val links = body.getElementsByTag("a")
        // The color travels as the decimal form of its ARGB int and is parsed back with toInt when
        // a hovered link is styled; opaque red 0xFFFF0000 becomes "-65536" and turns back into the
        // same Color.
        val linkHoverColor = LINK_HOVER_COLOR.current.toArgb().toString()
        // Give every link a sequential id and its hover color so hovering can be tracked in the annotated text
        links.fold(0) { acc, element ->
            element.attr("data-hover-color", linkHoverColor)
            // Ids start at 1 and follow document order, so three links get "1", "2" and "3"; the
            // fold only carries the running count.
            element.attr("data-id", (acc + 1).toString())
            acc + 1
        }
        // Child nodes include bare text nodes, so text directly in the body reaches Container next
        // to the elements.
        val nodes = body.childNodes()
        Container(nodes)
    }
}

/**
 * Lays out a list of sibling nodes as a vertical column. Runs of inline nodes become one Content
 * each, so text, bold spans and links in the same run wrap together; nodes in block runs are
 * dispatched by tag name one by one. Lists, divs and other block tags recurse into Container
 * without passing bodyTextStyle, so their text falls back to body1.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ColumnScope.Container(
    nodes: List<Node>,
    modifier: Modifier = Modifier,
    bodyTextStyle: TextStyle = MaterialTheme.typography.body1,
) {
    // Monospace text is based on body1 whatever bodyTextStyle the caller passed.
    val monoTextStyle = MaterialTheme.typography.body1.copy(fontFamily = monospaceFont)
    val collect = groupInlineElements(nodes)
    Column(modifier = modifier) {
        // Groups come back in document order, so blocks and inline runs appear in the same
        // sequence as in the HTML.
        collect.forEach { inlines ->
            if (inlines.isBlock.not()) {
                Content(inlines.nodes, bodyTextStyle)
            } else {
                inlines.nodes.forEach { node ->
                    if (node is TextNode) {
                        Content(listOf(node), bodyTextStyle)
                    } else if (node is Element) {
                        when (node.tagName()) {
                            "p" -> {
                                Elements.Paragraph(node.childNodes(), bodyTextStyle)
                            }

                            "h1" -> {
                                Elements.Header(1, node.childNodes(), MaterialTheme.typography.h1)
                            }

                            "h2" -> {
                                Elements.Header(2, node.childNodes(), MaterialTheme.typography.h2)
                            }

                            "h3" -> {
                                Elements.Header(3, node.childNodes(), MaterialTheme.typography.h3)
                            }

                            "h4" -> {
                                Elements.Header(4, node.childNodes(), MaterialTheme.typography.h4)
                            }

                            "h5" -> {
                                Elements.Header(5, node.childNodes(), MaterialTheme.typography.h5)
                            }

                            "h6" -> {
                                Elements.Header(6, node.childNodes(), MaterialTheme.typography.h6)
                            }

                            "li" -> {
                                Elements.Li(node.childNodes(), bodyTextStyle)
                            }

                            "ol", "ul" -> {
                                // List items sit inside the list's own column with half a unit of
                                // vertical padding around the list.
                                Container(
                                    node.childNodes(),
                                    Modifier.padding(vertical = 0.5.unit),
                                )
                            }

                            "div" -> {
                                Container(node.childNodes())
                            }

                            "img" -> {
                                Elements.Img(node)
                            }

                            "pre" -> {
                                // Whitespace replacement is turned off here and passed down
                                // through processNodes, so nested elements inside pre keep their
                                // raw line breaks and indentation as well.
                                Content(node.childNodes(), monoTextStyle, replaceWhitespace = false)
                            }

                            "code" -> {
                                Content(node.childNodes(), monoTextStyle)
                            }

                            "span" -> {
                                Content(node.childNodes(), bodyTextStyle)
                            }

                            else -> {
                                // Unlisted block tags keep their children stacked vertically; an
                                // unlisted inline element gets its own single-node text run.
                                if (node.isBlock()) {
                                    Container(node.childNodes())
                                } else {
                                    Content(listOf(node), bodyTextStyle)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Only elements can be block; text, comments and other node kinds count as inline. Inside, the
 * smart cast makes this.isBlock() resolve to Element's own member, which wins over this extension,
 * so there is no recursion.
 */
private fun Node.isBlock(): Boolean {
    return if (this is Element) {
        this.isBlock()
    } else {
        false
    }
}

/**
 * The node list is mutable so the fold in groupInlineElements can append to the current group in
 * place.
 */
private data class NodeGroup(val isBlock: Boolean, val nodes: MutableList<Node>)

/**
 * Merges consecutive nodes of the same blockness into one group, keeping order; [text, b, p, p,
 * text] becomes inline(text, b), block(p, p), inline(text). An empty input yields an empty list.
 */
private fun groupInlineElements(nodes: List<Node>): List<NodeGroup> {
    val value = nodes.fold(mutableListOf<NodeGroup>()) { collect, curr ->
        val lastOrNull = collect.removeLastOrNull()
        if (lastOrNull != null) {
            if (lastOrNull.isBlock != curr.isBlock()) {
                collect.add(lastOrNull)
                collect.add(NodeGroup(curr.isBlock(), mutableListOf(curr)))
            } else {
                lastOrNull.nodes.add(curr)
                collect.add(lastOrNull)
            }
        } else {
            collect.add(NodeGroup(curr.isBlock(), mutableListOf(curr)))
        }
        collect
    }
    return value
}

/**
 * Draws the external-link icon after a quarter-unit spacer, shifted down by 1dp.
 */
@Composable
internal fun ExternalIconContent() {
    Row(modifier = Modifier.padding(top = 1.dp)) {
        Spacer(Modifier.width(0.25.unit))
        ExternalLinkIcon()
    }
}

/**
 * Renders a run of inline nodes as one BasicText with clickable, hover-highlighted links and
 * inline images. Whitespace handling follows replaceWhitespace.
 */
@OptIn(ExperimentalTextApi::class, ExperimentalFoundationApi::class, ExperimentalComposeUiApi::class)
@Composable
internal fun Content(
    nodes: List<Node>,
    style: TextStyle,
    modifier: Modifier = Modifier,
    replaceWhitespace: Boolean = true,
) {
    // Nothing is drawn for an empty run.
    if (nodes.isEmpty()) {
        return
    }
    // A lone blank text node, such as the whitespace between two block elements, also draws
    // nothing instead of an empty text line.
    if (nodes.size == 1 && nodes.first().let { it is TextNode && it.text().isNullOrBlank() }) {
        return
    }
    val density = LocalDensity.current
    val resourceLoader = LocalExternalResourceLoader.current
    val scope = rememberCoroutineScope()
    // Icon placeholders are sized from body1: at 16sp the box is 18sp high and 20sp wide.
    val contentHeight = (MaterialTheme.typography.body1.fontSize.value + 2f).sp
    val contentWidth = (contentHeight.value + 2f).sp
    val contentAlignment = PlaceholderVerticalAlign.Center
    val contentStyle = MaterialTheme.typography.body1

    // Remembered without keys, so the icon placeholders keep the sizes from the first composition.
    // Because this is a snapshot state map, image entries written later by loadInlineImage
    // recompose the text that uses it.
    val inlineContent = remember {
        mutableStateMapOf(
            "external-link" to InlineTextContent(
                Placeholder(
                    width = contentWidth,
                    height = contentHeight,
                    placeholderVerticalAlign = contentAlignment,
                ),
            ) {
                CompositionLocalProvider(
                    LocalContentColor provides MaterialTheme.colors.secondary,
                    LocalTextStyle provides contentStyle,
                ) {
                    ExternalIconContent()
                }
            },
            "external-link-hovered" to InlineTextContent(
                Placeholder(
                    width = contentWidth,
                    height = contentHeight,
                    placeholderVerticalAlign = contentAlignment,
                ),
            ) {
                CompositionLocalProvider(
                    LocalContentColor provides LINK_HOVER_COLOR.current,
                    LocalTextStyle provides contentStyle,
                ) {
                    ExternalIconContent()
                }
            },
        )
    }
    // Read while the annotated string is built, so setting it rebuilds the string with the hovered
    // link recolored and given the hovered icon.
    val hoveredLinkId: MutableState<String?> = remember { mutableStateOf(null) }
    val cursorState: MutableState<PointerIcon> = remember {
        mutableStateOf(
            PointerIcon.Default,
        )
    }
    var cursor: PointerIcon by cursorState
    val annotatedString =
        buildAnnotatedString {
            // Built during composition with the current typography, colors and hover state; images
            // not loaded yet show as the id loadInlineImage returns.
            processNodes(
                this@buildAnnotatedString,
                nodes,
                MaterialTheme.typography,
                MaterialTheme.colors,
                addInlineImage = { src, width, height ->
                    loadInlineImage(
                        inlineContent,
                        scope,
                        resourceLoader,
                        density,
                        src,
                        width,
                        height,
                    )
                },
                hoveredLinkId = hoveredLinkId.value,
                replaceWhitespace = replaceWhitespace,
            )
        }
    val osIntegration = LocalOsIntegration.current
    // Filled by onTextLayout; until the first layout it is null and taps or moves are ignored.
    val textLayoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }
    BasicText(
        text = annotatedString,
        modifier = modifier
            .pointerHoverIcon(cursor)
            .pointerInput(annotatedString) {
                // A tap on text under a "link" annotation opens its URL through the OS
                // integration; taps elsewhere do nothing.
                detectTapGestures(
                    onTap = { pos ->
                        textLayoutResult.value
                            ?.let { annotatedString.getAnnotationAtOffset(it, pos) }
                            ?.let { osIntegration.openUrl(it.item) }
                    },
                )
            }
            .pointerMoveFilter(
                onMove = remember(textLayoutResult, annotatedString, cursorState, hoveredLinkId) {
                    { pos ->
                        val linkAnnotation =
                            textLayoutResult.value?.let { annotatedString.getAnnotationAtOffset(it, pos, "linkId") }
                        // Leaving every link clears the hover id and restores the default cursor;
                        // entering one stores its data-id and shows a hand.
                        if (linkAnnotation == null) {
                            hoveredLinkId.value = null
                            cursor = PointerIcon.Default
                        } else {
                            hoveredLinkId.value = linkAnnotation.item
                            cursor = PointerIcon.Hand
                        }

                        // Returning false leaves the move event unconsumed, so other handlers
                        // still receive it.
                        false
                    }
                },
                onExit = remember(hoveredLinkId) {
                    {
                        // Leaving the text clears the highlight so no link stays colored as
                        // hovered.
                        hoveredLinkId.value = null
                        false
                    }
                },
            ),
        style =
        style.copy(
            color = LocalContentColor.current,
        ),
        onTextLayout = remember(textLayoutResult) {
            {
                // Stores the latest layout for the pointer handlers to map positions to character
                // offsets.
                textLayoutResult.value = it
            }
        },
        inlineContent = inlineContent,
    )
}

/**
 * Converts a pointer position to a character offset and returns the first annotation with the
 * given tag that covers it. The offset is the nearest character, so a point past the end of a line
 * can still resolve to a link ending there.
 */
private fun AnnotatedString.getAnnotationAtOffset(
    layoutResult: TextLayoutResult,
    pos: Offset,
    tag: String = "link",
): AnnotatedString.Range<String>? {
    val offset = layoutResult.getOffsetForPosition(pos)
    return this.getStringAnnotations(offset, offset).firstOrNull {
        it.tag == tag
    }
}

/**
 * Appends nodes to the builder recursively, turning b, strong, i, em and code into span styles, a
 * into colored and annotated spans with an icon, br into a newline and img into inline content.
 * Each push is popped after its children, so styles and annotations stay nested correctly.
 */
private fun processNodes(
    builder: AnnotatedString.Builder,
    nodes: List<Node>,
    typography: Typography,
    colors: Colors,
    addInlineImage: (String, Int?, Int?) -> String,
    hoveredLinkId: String? = null,
    replaceWhitespace: Boolean = true,
) {
    // Holds the previous sibling at this level only, for the leading-whitespace rule below.
    var previousNode: Node? = null
    for (node in nodes) {
        when {
            node is TextNode -> {
                val text =
                    if (replaceWhitespace) {
                        node.text().replace(whitespaces, " ")
                            .let {
                                // Leading space is kept only after a sibling that is not a text
                                // node ending in a space and not a br. The first text at a level
                                // is trimmed, so in "foo<b> bar</b>" the inner text has no
                                // previous sibling and becomes "bar".
                                if (previousNode != null &&
                                    !((previousNode as? TextNode)?.text()?.endsWith(' ') == true) &&
                                    !((previousNode as? Element)?.tagName() == "br")
                                ) {
                                    it
                                } else {
                                    it.trimStart()
                                }
                            }
                    } else {
                        // The raw text, line breaks included, is used when whitespace replacement
                        // is off, as for pre.
                        node.wholeText
                    }
                // Empty text is skipped; a whitespace-only run between two inline elements is
                // kept so the words stay separated.
                if (text.isNotEmpty()) {
                    builder.append(text)
                }
            }

            node is Element -> {
                when (node.tagName()) {
                    "strong", "b" -> {
                        builder.pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
                        processNodes(
                            builder,
                            node.childNodes(),
                            typography,
                            colors,
                            addInlineImage,
                            hoveredLinkId,
                            replaceWhitespace,
                        )
                        builder.pop()
                    }

                    "a" -> {
                        // Both attributes were stamped by SimpleHtmlView; a link counts as hovered
                        // when its data-id equals the id set by the move handler.
                        val url = node.attr("href")
                        val id = node.attr("data-id")
                        val isHovered = id == hoveredLinkId

                        val linkHoverColor = node.attr("data-hover-color")
                        builder.pushStyle(
                            SpanStyle(
                                color =
                                if (isHovered == true) {
                                    // Parses the decimal ARGB string written in SimpleHtmlView
                                    // back into a Color.
                                    Color(linkHoverColor.toInt())
                                } else {
                                    colors.secondary
                                },
                            ),
                        )

                        // Two annotations over the same span: "link" carries the URL for taps and
                        // "linkId" carries the id for hover tracking.
                        builder.pushStringAnnotation(
                            tag = "link",
                            annotation = url,
                        )
                        builder.pushStringAnnotation(
                            tag = "linkId",
                            annotation = id,
                        )

                        processNodes(
                            builder,
                            node.childNodes(),
                            typography,
                            colors,
                            addInlineImage,
                            hoveredLinkId,
                            replaceWhitespace,
                        )

                        // The icon is appended while the annotations are still open, so hovering
                        // or tapping the icon counts as the link.
                        builder.appendInlineContent(if (isHovered) "external-link-hovered" else "external-link")

                        // Pops in reverse order of the pushes: the linkId annotation, the link
                        // annotation, then the color style.
                        builder.pop()
                        builder.pop()
                        builder.pop()
                    }

                    "i", "em" -> {
                        builder.pushStyle(SpanStyle(fontStyle = FontStyle.Italic))
                        processNodes(
                            builder,
                            node.childNodes(),
                            typography,
                            colors,
                            addInlineImage,
                            hoveredLinkId,
                            replaceWhitespace,
                        )
                        builder.pop()
                    }

                    "br" -> {
                        builder.append("\n")
                    }

                    "img" -> {
                        // Missing or non-numeric sizes become null; "100px" is not an integer, so
                        // it gives null too.
                        val src = node.attr("src")
                        val width = node.attr("width").toIntOrNull()
                        val height = node.attr("height").toIntOrNull()

                        // The returned id selects the inline content: a placeholder id while
                        // loading, the source once the image is stored.
                        val id = addInlineImage(src, width, height)

                        val alt = node.attr("alt")
                        // The alt attribute is the alternate text for the inline content, with
                        // "image" used when it is empty.
                        builder.appendInlineContent(id, alt.ifEmpty { "image" })
                    }

                    "code" -> {
                        builder.pushStyle(SpanStyle(fontFamily = monospaceFont))
                        processNodes(
                            builder,
                            node.childNodes(),
                            typography,
                            colors,
                            addInlineImage,
                            hoveredLinkId,
                            replaceWhitespace,
                        )
                        builder.pop()
                    }

                    else -> {
                        // Other elements, span or u for example, add their children with no style
                        // of their own.
                        processNodes(
                            builder,
                            node.childNodes(),
                            typography,
                            colors,
                            addInlineImage,
                            hoveredLinkId,
                            replaceWhitespace,
                        )
                    }
                }
            }
        }
        // Updated after every node, elements included, so the next text node sees what came just
        // before it.
        previousNode = node
    }
}

/**
 * Returns the inline-content id to use for src. If no entry for src exists yet, it starts a load
 * in the given scope and returns "loader"; when the load succeeds the entry is stored under src,
 * the state map write triggers a rebuild, and the next call returns src itself.
 */
private fun loadInlineImage(
    inlineContent: SnapshotStateMap<String, InlineTextContent>,
    scope: CoroutineScope,
    resourceLoader: ExternalResourceLoader,
    density: Density,
    src: String,
    width: Int?,
    height: Int?,
): String {
    val id = src
    if (!inlineContent.containsKey(src)) {
        scope.launch {
            // The bytes are loaded inside the composition's coroutine scope, so leaving
            // composition cancels a pending load.
            val imageData = resourceLoader.load(src)
            // Zero bytes mean the load failed; there is nothing to decode.
            if (imageData.isEmpty()) return@launch
            // Data that cannot be decoded as an image leaves the entry absent.
            val image = try {
                Image.makeFromEncoded(imageData)
            } catch (e: Exception) {
                return@launch
            }
            // Sizes keep the image's aspect ratio. An 800x400 image with no attributes has ratio 2
            // and width 800, capped to 392dp, so it is 392dp by 196dp; with only height 100 the
            // width is 200, giving 200dp by 100dp.
            val ratio = image.width.toFloat() / image.height
            val imgW = width ?: height?.times(ratio)?.toInt() ?: image.width
            val actualWidth = imgW.coerceAtMost(392).dp
            val actualHeight = (actualWidth.value / ratio).dp

            inlineContent[id] =
                InlineTextContent(
                    Placeholder(
                        with(density) { actualWidth.toSp() },
                        with(density) { actualHeight.toSp() },
                        PlaceholderVerticalAlign.TextCenter,
                    ),
                ) {
                    // The lambda receives the alternate text and passes it on to the composable
                    // that InlineImageContent returns.
                    InlineImageContent(src, density, image, actualWidth, actualHeight, imageData)(it)
                }
        }
        return "loader"
    }
    return id
}
