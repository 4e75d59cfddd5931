package compose.components.layout

import androidx.compose.animation.animateContentSize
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
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import compose.components.decorations.defaultTween
import jewel.unit
import unnamed.SECONDARY_TEXT_COLOR

/**
 * Default Item content padding
 */
private val DefaultItemContentPadding = PaddingValues(
    horizontal = DefaultItemHorizontalPadding,
    vertical = DefaultItemVerticalPadding
)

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
    // Start and end are resolved against the layout direction, so in right-to-left layouts the
    // preAction slot and the end spacer swap sides.
    val layoutDirection = LocalLayoutDirection.current
    val startPadding = contentPadding.calculateStartPadding(layoutDirection)
    val endPadding = contentPadding.calculateEndPadding(layoutDirection)

    // Start padding is applied as a width here, not as outer padding, so that a preAction can
    // occupy that same area. Without a preAction, an empty spacer keeps the content offset by the
    // same amount.
    if (preAction == null) Spacer(modifier = Modifier.width(startPadding))
    else {
        // requiredSize makes the preAction slot a square exactly startPadding wide, whatever the
        // preAction measures. The title therefore starts at the same x whether a preAction is
        // shown or not.
        Box(
            modifier = Modifier
                .requiredSize(startPadding)
                .align(Alignment.CenterVertically),
            contentAlignment = Alignment.Center
        ) { preAction(startPadding) }
    }

    if (icon != null) {
        icon(size.iconSize)
        Spacer(Modifier.width(1.unit))
    }

    // The weight lets the text column take all width left after the start slot, the icon and the
    // end spacer. This keeps the end padding on screen even for long titles.
    Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The minimum height keeps the header row from shrinking below 3 units when the title is
        // short or empty.
        Row(modifier = Modifier.heightIn(min = 3.unit)) {
            // The title gets the remaining width of the header row, so the action keeps its
            // natural size and stays at the end.
            Row(modifier = Modifier.weight(1f)) {
                CompositionLocalProvider(
                    LocalTextStyle provides MaterialTheme.typography.subtitle1.copy(fontWeight = FontWeight.SemiBold)
                ) { title() }
            }
            if (action != null) {
                ItemHorizontalDelimiter()
                Row(verticalAlignment = Alignment.CenterVertically) { action() }
            }
        }
        // The description is drawn below the header row and spans its full width, under both the
        // title and the action.
        if (description != null) {
            CompositionLocalProvider(
                LocalTextStyle provides MaterialTheme.typography.body2,
                LocalContentColor provides SECONDARY_TEXT_COLOR.current(),
                LocalContentAlpha provides SECONDARY_TEXT_COLOR.current().alpha
            ) { description() }
        }
    }

    // Horizontal padding is applied with spacers, while vertical padding goes on the outer Row
    // modifier.
    Spacer(Modifier.width(endPadding))
}
