package compose.components.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * A Column layout that automatically spaces its children [interval].
 *
 * ```
 * // This...
 * Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
 *     content1()
 *     content2()
 *     content3()
 * }
 * // ... is equivalent to this!
 * VerticalZebra(interval = 16.dp) {
 *     content1()
 *     content2()
 *     content3()
 * }
 * ```
 *
 * Inside the [content] of this Composable is a [VerticalZebraScope].
 *
 */
@Composable
public fun VerticalZebra(
    interval: Dp,
    modifier: Modifier = Modifier,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    content: @Composable VerticalZebraScope.() -> Unit
) {
    // rememberUpdatedState keeps the latest interval readable here without restarting anything;
    // reading it below ties the scope object to the current spacing.
    val currentSpace by rememberUpdatedState(interval)
    // A new scope instance is created only when the interval changes, so content sees a fresh
    // receiver then and the same one across other recompositions.
    val verticalScope = remember(currentSpace) { object : VerticalZebraScope {} }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(interval),
        horizontalAlignment = horizontalAlignment
    ) {
        // The scope is supplied as the receiver so content can call VerticalZebraScope members.
        with(verticalScope) {
            content()
        }
    }
}

/**
 * A Row layout that handles spacing children items to a specified [Dp] [interval]. Also
 * provides a [HorizontalZebraScope] as the receiver of the [content] lambda.
 *
 */
@Composable
public fun HorizontalZebra(
    interval: Dp,
    modifier: Modifier = Modifier,
    verticalAlignment: Alignment.Vertical = Alignment.Top,
    content: @Composable HorizontalZebraScope.() -> Unit
) {
    val currentSpace by rememberUpdatedState(interval)
    // Same keying as the vertical variant: the scope object is rebuilt only when interval changes.
    val horizontalScope = remember(currentSpace) { object : HorizontalZebraScope {} }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(interval),
        verticalAlignment = verticalAlignment,
    ) {
        with(horizontalScope){
            content()
        }
    }
}
