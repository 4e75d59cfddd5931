/*
 * Pointer-move callback for the troubleshooting text. On every move it sets three shared states
 * together: the link colour, the cursor and the copy-button-enabled flag. It picks the hover
 * values when copyButtonHovered places the position on the button, and the plain values otherwise.
 */
package compose.views.settings.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.text.AnnotatedString

internal class TroubleshootingHoverHandler(
    private val troubleshootText: AnnotatedString,
    private val linkHoverColor: Color,
    private val linkColor: Color,
    private val layoutResultState: androidx.compose.runtime.MutableState<androidx.compose.ui.text.TextLayoutResult?>,
    private val colorState: androidx.compose.runtime.MutableState<Color>,
    private val cursorState: androidx.compose.runtime.MutableState<PointerIcon>,
    private val copyButtonEnabledState: androidx.compose.runtime.MutableState<Boolean>,
) : (androidx.compose.ui.geometry.Offset) -> Boolean {

    override fun invoke(position: androidx.compose.ui.geometry.Offset): Boolean {
        // The layout is passed on exactly as stored, so before the first layout it is null.
        if (copyButtonHovered(
                layoutResultState.value,
                troubleshootText,
                position
            )
        ) {
            colorState.value = linkHoverColor
            cursorState.value = PointerIcon.Hand
            copyButtonEnabledState.value = true
        } else {
            colorState.value = linkColor
            cursorState.value = PointerIcon.Default
            copyButtonEnabledState.value = false
        }
        // Returning false leaves the move unconsumed, so other pointer handlers still receive it.
        return false
    }
}
