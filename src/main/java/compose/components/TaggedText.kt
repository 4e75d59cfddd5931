/*
 * Parses a string with bracket tags into a flat list of tags, joins their annotated pieces into
 * one AnnotatedString and renders it with Text. It also handles hovering and clicking link tags.
 * TaggedText calls extractNextTag repeatedly on the remaining string; each call removes one tag or
 * one run of plain text and records it under an id from getTagId. The layout result captured by
 * onTextLayout is shared with the pointer handlers. They turn a pointer position into a character
 * offset through getAnnotationAtOffset and read the "tagId", "tagName" and "url" annotations found
 * there. Inline icons, including two external-link variants, are drawn in square placeholders
 * sized from the current font size.
 */
package compose.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material.Icon
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.pointerMoveFilter
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jetbrains.toolbox.demo.LocalI18n

import compose.jewel.cursor

import jewel.icons.Icon as JewelIcon
import jewel.icons.icon.ExternalLink

import unnamed.LINK_HOVER_COLOR

/**
 * Parse given string for naive formatting and render it.
 * @param text String with bracket tag formatting, e.g. `[name]content[/name]`
 * @param onLinkClick Called when a link is tapped. If null then links are not clickable.
 * @param inlineIcons Inline icon content by key, shown at the text's inline content placeholders.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun TaggedText(
    text: String,
    modifier: Modifier = Modifier,
    onLinkClick: ((String) -> Unit)? = null,
    inlineIcons: Map<String, @Composable (m: Modifier) -> Unit> = emptyMap(),
) {
    // Empty input returns here because extractNextTag reads the first character, which would throw
    // on an empty string.
    if (text.isEmpty()) {
        Text("")
        return
    }

    // An empty id matches no generated tag id, so no tag is styled as hovered.
    val hoveredTagId = remember { mutableStateOf("") }
    val cursor = remember { mutableStateOf(PointerIcon.Default) }
    // This stays null until the first layout, so pointer events before then find no annotation.
    val textLayout = remember { mutableStateOf<TextLayoutResult?>(null) }

    // The list is rebuilt on every recomposition, so each hover change parses the whole text
    // again.
    val allTags = mutableListOf<Tag>()
    var remainingText: String = text
    var tagId = 0

    // splits the text into a flat list of tags
    do {
        // Ids follow position ("tag_0", "tag_1", …), so the same text gives each tag the same id
        // on every recomposition.
        val currentTagId = getTagId(tagId++)
        remainingText = extractNextTag(remainingText, currentTagId, allTags)
    } while (remainingText.isNotEmpty())

    val annotatedString = buildAnnotatedString {
        allTags.forEach { tag ->
            append(tag.toAnnotatedString(tag.id == hoveredTagId.value))
        }
    }

    // The raw font size number is reused as dp for the icon and as sp for its placeholder, so
    // 14.sp gives a 14.dp icon in a 14.sp box.
    val fontSizeEm = LocalTextStyle.current.fontSize.value

    // external link icon is moved slightly to the left
    val inlineIconModifier = Modifier.offset(y = 0.5.dp).size(fontSizeEm.dp)
    // Chained offsets add up, so this icon ends up 1dp left and 1dp lower than its placeholder
    // position.
    val inlineExternalIconModifier = inlineIconModifier.offset(x = -1.dp, y = 0.5.dp)
    // This is remembered without keys, so later changes to inlineIcons or the font size do not
    // rebuild the map.
    val inlineContent = remember {
        mutableStateMapOf(
            *inlineIcons.map {
                (key, icon) ->
                key to IconContent(fontSizeEm) {
                    icon(inlineIconModifier)
                }
            }.toTypedArray(),
            "external-link" to IconContent(fontSizeEm) {
                ExternalLinkIcon(MaterialTheme.colors.secondary, inlineExternalIconModifier)
            },
            "external-link-hovered" to IconContent(fontSizeEm) {
                ExternalLinkIcon(LINK_HOVER_COLOR.current, inlineExternalIconModifier)
            },
        )
    }

    Text(
        annotatedString,
        modifier = Modifier
            .cursor(cursor.value)
            .then(modifier)
            .then(
                if (onLinkClick == null) {
                    Modifier
                } else {
                    Modifier
                        .pointerInput(text) {
                            // The detector restarts only when text changes; a tap passes the item
                            // of the "url" annotation under the pointer, if any, to onLinkClick.
                            detectTapGestures(onTap = { pos ->
                                textLayout.value?.let { layout ->
                                    annotatedString.getAnnotationAtOffset(layout, pos, "url")?.let { onLinkClick(it.item) }
                                }
                            })
                        }
                }
            )
            .pointerMoveFilter(
            onMove = remember(textLayout, annotatedString, hoveredTagId, cursor) {
                { pos: Offset ->
                    hoveredTagId.value = textLayout.value?.let { annotatedString.getAnnotationAtOffset(it, pos, "tagId") }?.item ?: ""
                    // The hand cursor shows only over characters whose "tagName" annotation equals
                    // the URL tag's raw name.
                    cursor.value = if (textLayout.value?.let { annotatedString.getAnnotationAtOffset(it, pos, "tagName") }?.item == TagName.Url.rawName) {
                        PointerIcon.Hand
                    } else {
                        PointerIcon.Default
                    }

                    // Returning false leaves the move event unconsumed for other handlers.
                    false
                }
            },
            onExit = remember(hoveredTagId) {
                {
                    hoveredTagId.value = ""
                    false
                }
            },
        ),
        inlineContent = inlineContent,
        onTextLayout = remember(textLayout) { { layout: TextLayoutResult -> textLayout.value = layout } }
    )
}

@Composable
private fun ExternalLinkIcon(
    color: Color,
    modifier: Modifier = Modifier,
) {
    // Alpha is provided from the color itself, so the material Icon's default tint keeps that
    // color's own transparency.
    CompositionLocalProvider(
        LocalContentColor provides color,
        LocalContentAlpha provides color.alpha,
    ) {
        Icon(
            JewelIcon.ExternalLink,
            LocalI18n.current.tr("Opens in browser"),
            modifier = modifier,
        )
    }
}

/**
 * The placeholder is a square of the given size in sp, centred vertically on the text line.
 */
private fun IconContent(size: Float, icon: @Composable () -> Unit): InlineTextContent =
    InlineTextContent(
        Placeholder(
            width = size.sp,
            height = size.sp,
            placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter,
        )
    ) {
        icon()
    }

private fun getTagId(seed: Int): String = "tag_$seed"

// takes the leading tag (or plain text up to the next tag) off the string and returns the rest
private fun extractNextTag(taggedString: String, nextTagId: String, tagStorage: MutableList<Tag>): String {
    // For "[b]hi[/b] rest" the name is "b" and the content is "hi". It consumes 1*2+5+2 = 9
    // characters and returns " rest". For "[b]hi" the closing tag is missing, so 9 is clamped to
    // the length 5 and the result is empty.
    return if (taggedString[0] == '[') {
        val rawTagName = taggedString.substringAfter("[").substringBefore("]")
        val tagContent = taggedString.substringAfter("[$rawTagName]").substringBefore("[/$rawTagName]")
        tagStorage.add(Tag.fromRawName(rawTagName, nextTagId, tagContent))
        // "[name]" + content + "[/name]"; a tag left open takes the rest of the string
        taggedString.substring(minOf(rawTagName.length * 2 + 5 + tagContent.length, taggedString.length))
    } else {
        // Plain text runs up to the next '[' or to the end; "ab[c]x[/c]" yields "ab" and returns
        // "[c]x[/c]".
        val textTag = TextTag(nextTagId, taggedString.substringBefore('['))
        tagStorage.add(textTag)
        taggedString.substring(textTag.content.length)
    }
}

private fun AnnotatedString.getAnnotationAtOffset(
    layoutResult: TextLayoutResult,
    pos: Offset,
    annotationTag: String,
): AnnotatedString.Range<String>? {
    // The pointer position maps to the nearest character offset. Then the first annotation
    // covering that offset with the requested tag is returned, or null.
    val offset = layoutResult.getOffsetForPosition(pos)
    return getStringAnnotations(offset, offset).firstOrNull { it.tag == annotationTag }
}
