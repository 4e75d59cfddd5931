package compose.components.decorations

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/**
 * An extension of [AnimatedVisibility] which triggers [onAnimationStart] and [onAnimationEnd] callbacks. This
 * component should be preferred over [AnimatedVisibility] when such triggers are needed.
 *
 * @param visible Defines whether the content should be visible.
 * @param modifier The modifier to be applied to this layout.
 * @param enter [EnterTransition] the enter animation (e.g. fade appears / slide in).
 * @param exit [ExitTransition] the exit animation (e.g. fade disappears / slide out).
 * @param onAnimationStart Action to take at the start of the animation. The current state is passed in as
 * parameter.
 * @param onAnimationEnd Action to take when the animation resets to idle.
 * @param content Content to be displayed, its implicit [AnimatedVisibilityScope] receiver allows
 * you to use custom [Modifier]s to add further enhancement to the enter and exit transitions,
 * such as [AnimatedVisibilityScope.animateEnterExit].
 */
@Composable
fun FadeInOut(
    visible: Boolean,
    modifier: Modifier = Modifier,
    enter: EnterTransition = DefaultEnterTransition,
    exit: ExitTransition = DefaultExitTransition,
    onAnimationStart: ((Boolean) -> Unit)? = null,
    onAnimationEnd: ((Boolean) -> Unit)? = null,
    content: @Composable AnimatedVisibilityScope.() -> Unit,
) {
    // The transition state is created once with the first value of visible, so content shown
    // initially does not animate in; later changes only move its target.
    val visibleState = remember { MutableTransitionState(visible) }
    // Updating the target on every recomposition is what starts an enter or exit animation when
    // visible changes.
    visibleState.targetState = visible
    // Tracks whether an animation has been reported as started, so each start and end callback
    // fires once per animation rather than on every recomposition.
    var animatedState by remember { mutableStateOf(false) }

    AnimatedVisibility(
        visibleState = visibleState,
        modifier = modifier,
        enter = enter,
        exit = exit,
        content = content,
    )

    when {
        /* An animation has ended. */
        visibleState.isIdle -> {
            if (animatedState) {
                // Callbacks run in SideEffect so they fire only after a successful composition and
                // never during it.
                SideEffect {
                    animatedState = false
                    // currentState is the settled visibility, true after entering and false after
                    // exiting.
                    onAnimationEnd?.invoke(visibleState.currentState)
                }
            }
        }

        /* A new animation started. */
        else -> {
            // Runs on every recomposition while animating, but the flag limits onAnimationStart to
            // the first frame; currentState here is still the value before the change.
            SideEffect {
                if (!animatedState) {
                    onAnimationStart?.invoke(visibleState.currentState)
                }
                animatedState = true
            }
        }
    }
}

/** Wrapper to utilize [FastEnterTransition] and [FastExitTransition]. */
@Composable
fun FastFadeInOut(
    visible: Boolean,
    modifier: Modifier = Modifier,
    enter: EnterTransition = FastEnterTransition,
    exit: ExitTransition = FastExitTransition,
    onAnimationStart: ((Boolean) -> Unit)? = null,
    onAnimationEnd: ((Boolean) -> Unit)? = null,
    content: @Composable AnimatedVisibilityScope.() -> Unit,
) {
    FadeInOut(visible, modifier, enter, exit, onAnimationStart, onAnimationEnd, content)
}
