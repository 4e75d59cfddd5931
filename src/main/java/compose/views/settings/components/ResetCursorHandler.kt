/*
 * Pointer-exit callback that puts the shared cursor back to the default and returns false, leaving
 * the event unconsumed.
 */
package compose.views.settings.components

import androidx.compose.ui.input.pointer.PointerIcon

internal class ResetCursorHandler(
    private val cursorState: androidx.compose.runtime.MutableState<PointerIcon>
) : () -> Boolean {

    override fun invoke(): Boolean {
        cursorState.value = PointerIcon.Default
        return false
    }
}
