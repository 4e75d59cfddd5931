package compose.components.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import jewel.getUnit

/**
 * Always uses ItemSize.L; other parameters pass through to ClickableItem unchanged.
 */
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
    ClickableItem(
        size = ItemSize.L,
        title = {
            Row(
                modifier = Modifier.padding(top = (3.0.dp)),
                verticalAlignment = Alignment.Top,
            ) {
                // Wrapped in a Row padded 3dp on top with Alignment.Top, so title content is
                // nudged down and aligned to the top rather than centered.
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
                    modifier = Modifier.padding(top = getUnit(0.5)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Runs inside a Column whose Modifier.padding(top = getUnit(0.5)) pushes the
                    // description down from the title; the Column exists only when a description
                    // is passed.
                    it()
                }
            }
        }
    )
}
