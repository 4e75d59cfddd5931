package compose.components.decorations

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.pointerInput
import unnamed.HOVER_BACKGROUND

val roundShape: Shape = CircleShape

/**
 * Makes the element focusable and gives it the focus on a click, so a click beside a text field
 * takes the focus away from it.
 */
fun Modifier.focusableOnClick(): Modifier = composed {
    // Remembered because pointerInput(Unit) never restarts and must keep requesting focus on the
    // same requester.
    val focusRequester = remember { FocusRequester() }
    // focusRequester comes before focusable so requests reach this element's focus target.
    focusRequester(focusRequester)
        .focusable()
        .pointerInput(Unit) { detectTapGestures { focusRequester.requestFocus() } }
}

/** Scrolls the element into view once, when it first appears with [enabled] set. */
fun Modifier.land(enabled: Boolean): Modifier = composed {
    // Turning [enabled] off and on again scrolls again, since the remembered requester leaves the
    // composition.
    if (!enabled) return@composed Modifier
    val requester = remember { BringIntoViewRequester() }
    // Keyed on the requester, so the scroll runs once per requester instance.
    LaunchedEffect(requester) { requester.bringIntoView() }
    Modifier.bringIntoViewRequester(requester)
}

/** Flashes the hover background behind the element once, when it first appears with [enabled] set. */
fun Modifier.highlight(enabled: Boolean): Modifier = composed {
    if (!enabled) return@composed Modifier
    val alpha = remember { Animatable(1f) }
    // Stays fully opaque for 500 ms, then fades out over 1500 ms.
    LaunchedEffect(alpha) { alpha.animateTo(0f, tween(durationMillis = 1_500, delayMillis = 500)) }
    val color = HOVER_BACKGROUND.current
    // Scales the hover colour's own alpha, e.g. 0.4 at mid-fade 0.5 draws 0.2.
    Modifier.drawBehind { drawRect(color.copy(alpha = color.alpha * alpha.value)) }
}
