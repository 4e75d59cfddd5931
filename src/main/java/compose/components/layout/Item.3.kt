package compose.components.layout

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import jewel.getUnit

/**
 * Small-size wrapper around ClickableItem: fixes the size to ItemSize.S and styles the title,
 * passing every other argument through unchanged.
 */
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
    ClickableItem(
        ItemSize.S,
        {
            // Title row with a small top offset and semi-bold subtitle text
            Row(Modifier.padding(top = getUnit(0.5))) {
                // The provider only reaches composables inside this block, so the title inherits
                // subtitle2 at SemiBold weight while the icon, action and description keep their
                // own text styles.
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
