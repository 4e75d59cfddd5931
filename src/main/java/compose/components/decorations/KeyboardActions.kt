/*
 * Makes the modified element take keyboard focus when it enters composition and catches Enter and
 * Escape presses before its children get them. Each caught key frees focus and runs its callback.
 * The focus request, focus target and key handler all share one FocusRequester.
 */
package compose.components.decorations

import androidx.compose.foundation.focusable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import java.awt.event.KeyEvent

/**
 * Adds the ability to respond to [Key.Enter] and [Key.Escape] keyboard events.
 */
fun Modifier.keyboardActions(
    onEnter: (() -> Unit)? = null,
    onEscape: (() -> Unit)? = null,
    enabled: Boolean = true,
) = composed {
    // remember keeps one requester across recompositions, so the launched request targets the same
    // node.
    val focusRequester = remember { FocusRequester() }
    // Keyed on Unit, so focus is requested once and not again on recomposition.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
    focusRequester(focusRequester)
        .focusable(enabled)
        .onPreviewKeyEvent {
            // Only key-down events are handled; a key release, or an event with no AWT event,
            // reaches the final false.
            if (it.awtEventOrNull?.id == KeyEvent.KEY_PRESSED) {
                if (it.awtEventOrNull?.extendedKeyCode == Key.Enter.nativeKeyCode && onEnter != null) {
                    // Focus is released before the callback runs.
                    focusRequester.freeFocus()
                    onEnter.invoke()
                    return@onPreviewKeyEvent true
                }
                if (it.awtEventOrNull?.extendedKeyCode == Key.Escape.nativeKeyCode && onEscape != null) {
                    focusRequester.freeFocus()
                    onEscape.invoke()
                    return@onPreviewKeyEvent true
                }
            }
            // False lets unhandled keys continue to the children.
            false
        }
}
