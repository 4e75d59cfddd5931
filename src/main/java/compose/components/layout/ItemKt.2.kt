package compose.components.layout

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIconDefaults
import androidx.compose.ui.input.pointer.pointerMoveFilter
import androidx.compose.ui.unit.Dp
import compose.components.decorations.rememberResettableState
import compose.jewel.cursor
import unnamed.HOVER_BACKGROUND

private val DefaultItemContentPadding = PaddingValues(
    DefaultItemHorizontalPadding, DefaultItemVerticalPadding
)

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
    val interactionSource = remember { MutableInteractionSource() }
    // Hover wins over selection below: a hovered item always shows the hover color, an unhovered
    // one shows it only when selected.
    val backgroundColor =
        if (selected) HOVER_BACKGROUND.current else Color.Transparent
    // Blocks repeated clicks until the state resets after 500 ms
    val clickedState = rememberResettableState(false, 500)

    // The hand cursor is shown only when onClick is set, matching the clickable added below.
    val modifier = modifier
        .cursor(PointerIconDefaults.Hand, onClick != null)
        .run {
            // Both lambdas return false so the move event is not consumed and reaches clickable;
            // keyed on hoveredState so a new state object gets fresh callbacks.
            val onExit = remember(hoveredState) { { hoveredState.value = false; false } }
            val onEnter = remember(hoveredState) { { hoveredState.value = true; false } }
            pointerMoveFilter(onExit = onExit, onEnter = onEnter)
                .background(if (hoveredState.value) HOVER_BACKGROUND.current else backgroundColor)
        }
    Item(
        size = size,
        title = title,
        modifier = if (onClick != null) {
            // Indication is null, so no ripple is drawn; the hover background is the only press
            // feedback.
            modifier.clickable(
                interactionSource = interactionSource,
                indication = null
            ) {
                // The flag is set only after onClick runs, so a click inside the reset window is
                // dropped; if onClick throws, the flag stays false and the next click is accepted.
                if (!clickedState.value) {
                    onClick()
                    clickedState.value = true
                }
            }
        } else {
            modifier
        },
        contentPadding = contentPadding,
        icon = icon,
        preAction = preAction,
        action = action,
        description = description
    )
}
