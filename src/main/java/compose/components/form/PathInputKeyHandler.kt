/*
 * Handles key presses for a path text field, but only once the path has been edited. Enter passes
 * the sanitized text through onValueChange and writes the result back into pathState. Escape hands
 * the original path to setNewPath. Returning true consumes the event, and false lets it propagate.
 */
package compose.components.form

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Handler for keyboard events in a path input
 */
internal class PathInputKeyHandler(
    private val pathChanged: Boolean,
    private val onValueChange: (String) -> String,
    private val setNewPath: (String) -> Unit,
    private val path: String,
    private val sanitizedPathState: State<String>,
    private val pathState: MutableState<TextFieldValue>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // While the path is unchanged, no key is intercepted, so Enter and Escape reach other
        // handlers.
        if (!pathChanged) {
            return false
        }

        // Events without an underlying AWT key event are ignored.
        return when (val nativeEvent = event.awtEventOrNull) {
            is java.awt.event.KeyEvent -> {
                when (nativeEvent.id) {
                    // Key pressed
                    401 -> when {
                        nativeEvent.extendedKeyCode == Key.Enter.nativeKeyCode -> {
                            val sanitizedPath = onValueChange(sanitizedPathState.value)
                            // The caret is collapsed at the end of the result, so a 12-character
                            // path places it at offset 12.
                            pathState.value = pathState.value.copy(
                                text = sanitizedPath,
                                selection = TextRange(sanitizedPath.length)
                            )
                            true
                        }

                        nativeEvent.extendedKeyCode == Key.Escape.nativeKeyCode -> {
                            setNewPath(path)
                            true
                        }

                        else -> false
                    }

                    else -> false
                }
            }

            else -> false
        }
    }
}
