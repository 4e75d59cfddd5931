package compose.components.layout

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import compose.components.MoreIcon
import compose.components.MoreIconHoverIndication

import jewel.Dropdown
import jewel.DropdownItem
import jewel.getUnit

import unnamed.SECONDARY_TEXT_COLOR

private val ItemTitleIconSize = getUnit(1.5)

@Composable
fun <T> ItemMenu(
    tooltip: String,
    items: List<DropdownItem<T>>,
    onItemClick: (T) -> Unit,
    modifier: Modifier = Modifier,
    onClose: () -> Unit = {},
    onOpen: () -> Unit = {},
    anchorContent: (@Composable (contentDescription: String) -> Unit)? = null
) {
    Dropdown(
        items = items,
        onItemClick = onItemClick,
        onClose = onClose,
        onOpen = onOpen,
        modifier = modifier,
        indication = MoreIconHoverIndication()
    ) {
        // Both the default icon and custom anchor receive the tooltip as their content
        // description.
        if (anchorContent == null) MoreIcon(tooltip)
        else anchorContent(tooltip)
    }
}

@Composable
fun ItemTitle(
    title: String,
    description: String? = null,
    displayIcon: Boolean = false,
    iconDescription: String? = null,
    iconContent: Map<String, InlineTextContent> = emptyMap()
) {
    val text = buildAnnotatedString {
        append(title)

        if (description != null) {
            pushStyle(
                MaterialTheme.typography.body2.toSpanStyle().copy(
                    color = SECONDARY_TEXT_COLOR.current,
                    fontWeight = FontWeight.Normal
                )
            )
            // The leading space keeps the description apart from the title; pop() restores the
            // title style so later content is unstyled.
            append(" $description")
            pop()
        }

        if (displayIcon) {
            // Fails at composition time when displayIcon is true without a non-empty
            // iconDescription, since that text is the fallback for the inline icon.
            require(!iconDescription.isNullOrEmpty()) {
                "iconDescription can't be null or an empty string if displayIcon is true."
            }
            // The "titleIcon" id must match the key produced by getTitleIconContent; if
            // iconContent lacks that key the icon is not drawn.
            appendInlineContent("titleIcon", iconDescription)
        }
    }

    Text(
        text = text,
        inlineContent = iconContent
    )
}

fun getTitleIconContent(
    spacer: Dp = getUnit(.75),
    icon: @Composable (iconDescription: String) -> Unit
): Map<String, InlineTextContent> {
    // The Dp values are read as plain numbers and reused as sp for the placeholder and as dp for
    // the drawn content, so the two only line up while font scale is 1.
    val imageSize = ItemTitleIconSize.value
    val spacerWidth = spacer.value

    // The placeholder reserves room for the leading spacer plus the icon itself
    return mapOf(
        "titleIcon" to InlineTextContent(
            Placeholder(
                width = (spacerWidth + imageSize).sp,
                height = imageSize.sp,
                placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter
            )
        ) { iconDescription ->
            Row(verticalAlignment = Alignment.Top) {
                // The spacer width is part of the placeholder width, so changing one without the
                // other clips or shifts the icon.
                Spacer(Modifier.width(spacerWidth.dp))
                Resizer(size = imageSize.dp) {
                    icon(iconDescription)
                }
            }
        }
    )
}
