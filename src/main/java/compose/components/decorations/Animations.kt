package compose.components.decorations

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut

/**
 * Shared by both tweens so default and fast animations feel the same and differ only in duration,
 * for example 250 ms against 120 ms.
 */
private val DEFAULT_ANIMATION_EASING = FastOutSlowInEasing

/**
 * Default animation tween
 * @param durationMillis the duration of the animation.
 * @param easing the easing to be used for the animation.
 * @param delayMillis the delay to be used for the animation.
 */
fun <T> defaultTween(
    durationMillis: Int = 250,
    easing: Easing = DEFAULT_ANIMATION_EASING,
    delayMillis: Int = 0
): TweenSpec<T> =
    tween(durationMillis = durationMillis, delayMillis = delayMillis, easing = easing)

/**
 * A fast animation tween
 * @param durationMillis the duration of the animation.
 * @param easing the easing to be used for the animation.
 * @param delayMillis the delay to be used for the animation.
 */
fun <T> fastTween(
    durationMillis: Int = 120,
    easing: Easing = DEFAULT_ANIMATION_EASING,
    delayMillis: Int = 0
): TweenSpec<T> =
    defaultTween(durationMillis = durationMillis, easing = easing, delayMillis = delayMillis)

/**
 * Default enter transition
 */
val DefaultEnterTransition: EnterTransition =
    fadeIn(animationSpec = defaultTween())


/**
 * Fast enter transition
 */
val FastEnterTransition: EnterTransition =
    fadeIn(animationSpec = fastTween())

/**
 * Default exit transition
 */
val DefaultExitTransition: ExitTransition =
    fadeOut(animationSpec = defaultTween())

/**
 * Fast exit transition
 */
val FastExitTransition: ExitTransition =
    fadeOut(animationSpec = fastTween())
