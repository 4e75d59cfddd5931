/*
 * Builds list-item rows for Compose. Item lays out an optional pre-action slot, an optional icon,
 * a title row with an optional trailing action, and an optional description. The vertical part of
 * contentPadding becomes real padding, and the horizontal part becomes spacers. ClickableItem adds
 * hover and selected backgrounds, a hand cursor and a click guard on top of Item. LargeItem,
 * MiddleItem and SmallItem fix an ItemSize and each adjust the title or description. ItemTitle and
 * getTitleIconContent must agree on the inline-content key "titleIcon" so a title can end with an
 * icon, which Resizer forces into a square.
 */
package compose.components.layout

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerMoveFilter
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import compose.components.MoreIcon
import compose.components.MoreIconHoverIndication
import compose.components.decorations.defaultTween
import compose.components.decorations.rememberResettableState
import compose.jewel.cursor
import jewel.Dropdown
import jewel.DropdownItem
import jewel.unit
import unnamed.APP_HORIZONTAL_PADDING
import unnamed.HOVER_BACKGROUND
import unnamed.SECONDARY_TEXT_COLOR

private val VERTICAL_PADDING = 1.unit
private val HORIZONTAL_PADDING = APP_HORIZONTAL_PADDING

/**
 * Item applies the vertical values as Row padding on top and bottom, and the horizontal value as
 * start and end spacers, so the start width can also serve as the pre-action slot.
 */
val DefaultItemContentPadding = PaddingValues(HORIZONTAL_PADDING, VERTICAL_PADDING)

/**
 * getTitleIconContent uses this one size for both the placeholder height and the side of the
 * square the icon is forced into.
 */
private val ItemTitleIconSize = 1.5.unit

/**
 * The sizes of list items, each with the size of its icon.
 */
enum class ItemSize(val iconSize: Dp) {
    /**
     * iconSize is the only value Item reads from an ItemSize, and it passes that value to the icon
     * slot.
     */
    S(2.unit),
    M(3.unit),
    L(4.unit),
}

/**
 * Item places this fixed-width gap between the title row and the action, but only when an action
 * is given.
 */
@Composable
fun ItemHorizontalDelimiter() {
    Spacer(Modifier.width(0.5.unit))
}

/**
 * Lays out the first child of [content] in a square of exactly [size].
 */
@Composable
fun Resizer(size: Dp, content: @Composable () -> Unit) {
    // The incoming constraints are ignored, so the result is always size by size whatever the
    // parent allows. Content must emit at least one layout, because first() throws on an empty
    // list, and any further children are never measured or placed.
    Layout(
        content,
        measurePolicy = object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints
            ): MeasureResult {
                // roundToPx converts the Dp with the current density and rounds it, so a size that
                // comes to 12.4 px is laid out as 12 px.
                val constrainedSize = size.roundToPx()
                val constraint = Constraints.fixed(constrainedSize, constrainedSize)
                val placeable = measurables.first().measure(constraint)
                return layout(
                    constraint.maxWidth,
                    constraint.maxHeight,
                    placementBlock = { placeable.place(0, 0) }
                )
            }
        }
    )
}

/**
 * [Item] structure:
 * - Horizontal arrangement from left to right:
 *      1. [preAction]
 *      2. [icon]
 *      3. Item title and item description
 *      4. [action]
 *
 * @param modifier the [Modifier] to be applied to this element
 * @param size the size of the item
 * @param contentPadding the content padding of the item
 * @param icon [icon] receives [size]'s icon dp size
 * @param preAction [preAction] receives [contentPadding]'s start padding
 * @param title [title] is wrapped in a [Row] to provide its modifiers, e.g., `weight`
 * @param action [action] is wrapped in a [Row]
 * @param description [description] is wrapped in a [Column] to provide its modifiers
 */
@Composable
fun Item(
    size: ItemSize,
    title: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = DefaultItemContentPadding,
    icon: (@Composable (iconSize: Dp) -> Unit)? = null,
    preAction: (@Composable BoxScope.(preActionSize: Dp) -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null
) = Row(
    modifier = modifier
        .fillMaxWidth()
        .padding(
            top = contentPadding.calculateTopPadding(),
            bottom = contentPadding.calculateBottomPadding()
        )
        .animateContentSize(
            animationSpec = defaultTween()
        ),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top
) {
    // Start and end depend on layout direction, so in a right-to-left layout the start spacer or
    // pre-action box sits on the right.
    val layoutDirection = LocalLayoutDirection.current
    val startPadding = contentPadding.calculateStartPadding(layoutDirection)
    val endPadding = contentPadding.calculateEndPadding(layoutDirection)

    // Without a preAction the start padding is just empty width. With one, a square box whose side
    // equals that padding holds it, so the title column starts at the same x in both cases.
    if (preAction == null) Spacer(modifier = Modifier.width(startPadding))
    else {
        Box(
            modifier = Modifier
                .requiredSize(startPadding)
                .align(Alignment.CenterVertically),
            contentAlignment = Alignment.Center
        ) { preAction(startPadding) }
    }

    // The 1.unit gap after the icon is added only together with the icon, so items without an icon
    // have their title right after the start padding.
    if (icon != null) {
        icon(size.iconSize)
        Spacer(Modifier.width(1.unit))
    }

    // weight(1f) gives the text column all width left after the padding, pre-action and icon,
    // which keeps the end spacer at the far edge.
    Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The minimum height keeps the title row at least 3.unit tall even when the title content
        // is shorter.
        Row(modifier = Modifier.heightIn(min = 3.unit)) {
            // This inner weighted Row takes the remaining width, pushing the action to the end of
            // the title row.
            Row(modifier = Modifier.weight(1f)) {
                // The title style is only a default. A title lambda can provide its own
                // LocalTextStyle, and the innermost provider wins.
                CompositionLocalProvider(
                    LocalTextStyle provides MaterialTheme.typography.subtitle1.copy(fontWeight = FontWeight.SemiBold)
                ) { title() }
            }
            if (action != null) {
                ItemHorizontalDelimiter()
                Row(verticalAlignment = Alignment.CenterVertically) { action() }
            }
        }
        // The description gets body2 text in the secondary color, with that color's alpha also set
        // as the content alpha.
        if (description != null) {
            CompositionLocalProvider(
                LocalTextStyle provides MaterialTheme.typography.body2,
                LocalContentColor provides SECONDARY_TEXT_COLOR.current,
                LocalContentAlpha provides SECONDARY_TEXT_COLOR.current.alpha
            ) { description() }
        }
    }

    Spacer(Modifier.width(endPadding))
}

/**
 * Adds pointer behaviour on top of Item. The cursor becomes a hand only when onClick is non-null,
 * the background follows hover and selection, and clicks use no indication.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ClickableItem(
    size: ItemSize,
    title: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = DefaultItemContentPadding,
    selected: Boolean = false,
    hoveredState: MutableState<Boolean> = remember { mutableStateOf(false) },
    icon: (@Composable (Dp) -> Unit)? = null,
    preAction: (@Composable BoxScope.(Dp) -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // The interaction source is remembered so that the clickable modifier keeps the same source
    // across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    // This is the resting background. The hover background computed below overrides it whenever
    // the pointer is inside.
    val backgroundColor =
        if (selected) HOVER_BACKGROUND.current else Color.Transparent
    // Blocks repeated clicks until the state resets after 500 ms
    val clickedState = rememberResettableState(false, 500)

    // This local shadows the modifier parameter, so everything below uses the caller's modifier
    // plus cursor, hover and background.
    val modifier = modifier
        .cursor(PointerIcon.Hand, onClick != null)
        .run {
            // Both callbacks return false, so pointer events are not consumed. They are rebuilt
            // only when a different hoveredState object is passed in, and a caller passing its own
            // state can read or share the hover flag.
            val onExit = remember(hoveredState) { { hoveredState.value = false; false } }
            val onEnter = remember(hoveredState) { { hoveredState.value = true; false } }
            // Hover wins over selection. For example, selected=false and hovered gives
            // HOVER_BACKGROUND, and neither gives Color.Transparent.
            pointerMoveFilter(onExit = onExit, onEnter = onEnter)
                .background(if (hoveredState.value) HOVER_BACKGROUND.current else backgroundColor)
        }
    Item(
        size = size,
        title = title,
        modifier = if (onClick != null) {
            modifier.clickable(
                interactionSource = interactionSource,
                indication = null
            ) {
                // The first click runs onClick and sets the flag. Any click while the flag is
                // still true is dropped, so a double click calls onClick only once.
                if (!clickedState.value) {
                    onClick()
                    clickedState.value = true
                }
            }
        } else {
            // Without onClick the row is not clickable, but hover tracking and the background
            // still apply.
            modifier
        },
        contentPadding = contentPadding,
        icon = icon,
        preAction = preAction,
        action = action,
        description = description
    )
}

@Composable
fun LargeItem(
    title: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    selected: Boolean = false,
    hoveredState: MutableState<Boolean> = remember { mutableStateOf(false) },
    icon: (@Composable (size: Dp) -> Unit)? = null,
    preAction: (@Composable BoxScope.(size: Dp) -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // LargeItem fixes ItemSize.L and shifts the title down by 3.dp inside its own Row. It does not
    // set a text style, so Item's subtitle1 SemiBold default applies.
    ClickableItem(
        size = ItemSize.L,
        title = {
            Row(
                modifier = Modifier.padding(top = (3.0.dp)),
                verticalAlignment = Alignment.Top,
            ) {
                title()
            }
        },
        modifier = modifier,
        onClick = onClick,
        selected = selected,
        hoveredState = hoveredState,
        icon = icon,
        preAction = preAction,
        action = action,
        description = description?.let {
            {
                Column(
                    modifier = Modifier.padding(top = 0.5.unit),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Runs inside a Column whose Modifier.padding(top = 0.5.unit) pushes the
                    // description down from the title; the Column exists only when a description
                    // is passed.
                    it()
                }
            }
        }
    )
}

/**
 * Middle-size wrapper around ClickableItem: fixes the size to ItemSize.M, passing every other
 * argument through unchanged.
 */
@Composable
fun MiddleItem(
    title: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    selected: Boolean = false,
    hoveredState: MutableState<Boolean> = remember { mutableStateOf(false) },
    icon: (@Composable (Dp) -> Unit)? = null,
    preAction: (@Composable BoxScope.(Dp) -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null
) {
    // The first four arguments are positional and must follow ClickableItem's order of size,
    // title, modifier, onClick. contentPadding is left at its default.
    ClickableItem(
        ItemSize.M,
        title,
        modifier,
        onClick,
        selected = selected,
        hoveredState = hoveredState,
        icon = icon,
        preAction = preAction,
        action = action,
        description = description
    )
}

@Composable
fun SmallItem(
    title: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    selected: Boolean = false,
    hoveredState: MutableState<Boolean> = remember { mutableStateOf(false) },
    icon: (@Composable (Dp) -> Unit)? = null,
    preAction: (@Composable BoxScope.(Dp) -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null
) {
    // SmallItem fixes ItemSize.S and uses the default content padding.
    ClickableItem(
        ItemSize.S,
        {
            // Title row with a small top offset and semi-bold subtitle text
            Row(Modifier.padding(top = 0.5.unit)) {
                // This provider sits inside the one Item sets up around title(), so subtitle2
                // SemiBold replaces Item's subtitle1 for small titles.
                CompositionLocalProvider(
                    LocalTextStyle provides MaterialTheme.typography.subtitle2.copy(
                        fontWeight = FontWeight.SemiBold
                    )
                ) {
                    title()
                }
            }
        },
        modifier,
        onClick,
        selected = selected,
        hoveredState = hoveredState,
        icon = icon,
        preAction = preAction,
        action = action,
        description = description
    )
}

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
    // The tooltip text serves two uses. It becomes the MoreIcon tooltip by default, or it is
    // handed to a custom anchor as its content description.
    Dropdown(
        items = items,
        onItemClick = onItemClick,
        onClose = onClose,
        onOpen = onOpen,
        modifier = modifier,
        anchorIndication = MoreIconHoverIndication()
    ) {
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
    // Builds one annotated string so title, description and icon wrap together as a single text.
    // For example, title "Build" with description "3 tasks" becomes "Build 3 tasks", with only " 3
    // tasks" in the secondary style.
    val text = buildAnnotatedString {
        append(title)

        if (description != null) {
            // pushStyle and pop limit the body2 span to the description, so the title keeps the
            // ambient text style and weight.
            pushStyle(
                MaterialTheme.typography.body2.toSpanStyle().copy(
                    color = SECONDARY_TEXT_COLOR.current,
                    fontWeight = FontWeight.Normal
                )
            )
            append(" $description")
            pop()
        }

        if (displayIcon) {
            // The require throws IllegalArgumentException when displayIcon is true and
            // iconDescription is null or empty. When displayIcon is false, iconDescription is not
            // checked.
            require(!iconDescription.isNullOrEmpty()) {
                "iconDescription can't be null or an empty string if displayIcon is true."
            }
            // The id "titleIcon" must be a key in iconContent, such as the map from
            // getTitleIconContent. iconDescription is the alternate text that is passed on to that
            // content's lambda.
            appendInlineContent("titleIcon", iconDescription)
        }
    }

    Text(
        text = text,
        inlineContent = iconContent
    )
}

/**
 * Returns the inline-content map keyed "titleIcon", which ItemTitle's placeholder refers to. The
 * map holds a row with a leading spacer and the icon squared by Resizer.
 */
fun getTitleIconContent(
    spacer: Dp = 0.75.unit,
    icon: @Composable (iconDescription: String) -> Unit
): Map<String, InlineTextContent> {
    // Only the raw numbers of the Dp values are taken and turned into sp for the placeholder. For
    // example, spacer 6 and icon 12 give a placeholder 18 sp wide and 12 sp tall.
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
                // The spacer and icon are drawn in dp from the same raw numbers used for the
                // placeholder.
                Spacer(Modifier.width(spacerWidth.dp))
                // Resizer forces the icon into an imageSize-by-imageSize square whatever size it
                // asks for.
                Resizer(size = imageSize.dp) {
                    // The argument is the alternate text ItemTitle passed to appendInlineContent,
                    // which is iconDescription.
                    icon(iconDescription)
                }
            }
        }
    )
}
