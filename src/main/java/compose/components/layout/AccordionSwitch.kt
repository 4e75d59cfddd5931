package compose.components.layout

import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import compose.components.decorations.FadeInOut
import compose.components.decorations.DefaultEnterTransition
import compose.components.decorations.DefaultExitTransition
import compose.components.decorations.defaultTween

/**
 * A two-state transition between a collapsed/short and an expanded/tall mode.
 *
 * @param modifier [Modifier] applied to the surrounding column
 * @param expanded whether the expanded content is shown
 * @param onAnimationStart passed to the expanded content's fade
 * @param onAnimationEnd passed to the expanded content's fade
 * @param collapsedContent shown while not expanded, if given
 * @param expandedContent shown while expanded
 */
@Composable
fun AccordionSwitch(
    modifier: Modifier = Modifier,
    expanded: Boolean = true,
    onAnimationStart: ((Boolean) -> Unit)? = null,
    onAnimationEnd: ((Boolean) -> Unit)? = null,
    collapsedContent: (@Composable () -> Unit)? = null,
    expandedContent: @Composable () -> Unit
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The expanded content is always composed here and only faded in or out, so its state
        // survives collapsing.
        FadeInOut(
            visible = expanded,
            enter = DefaultEnterTransition + expandVertically(animationSpec = defaultTween()),
            exit = DefaultExitTransition + shrinkVertically(animationSpec = defaultTween()),
            onAnimationStart = onAnimationStart,
            onAnimationEnd = onAnimationEnd
        ) {
            // Both fades use the same vertical expand and shrink, so one block grows while the
            // other shrinks.
            expandedContent.invoke()
        }

        // Without collapsed content, collapsing leaves the column empty and its height shrinks
        // away to nothing.
        if (collapsedContent != null) {
            // This fade gets no animation callbacks, so onAnimationStart and onAnimationEnd fire
            // only for the expanded content.
            FadeInOut(
                visible = !expanded,
                enter = DefaultEnterTransition + expandVertically(animationSpec = defaultTween()),
                exit = DefaultExitTransition + shrinkVertically(animationSpec = defaultTween())
            ) {
                collapsedContent.invoke()
            }
        }
    }
}
