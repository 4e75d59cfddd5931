/*
 * Key-event handler for the settings search that turns a letter or digit typed outside the field
 * into the start of a search, returning whether it consumed the event.
 */
package compose.views.settings.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.fus.FusEnums.UIGenerator

internal class SearchInputKeyHandler(
    private val logSearchAttempt: () -> Unit,
    private val activate: (filter: Boolean, UIGenerator) -> Unit,
    private val onValueChange: (TextFieldValue) -> Unit,
    private val isFocused: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = handleKeyEvent(event)

    // Typing a letter or digit while the search field is unfocused starts a search with that character.
    private fun handleKeyEvent(keyEvent: KeyEvent): Boolean {
        // Events with no underlying AWT event are left unhandled.
        val awtEvent = keyEvent.awtEventOrNull ?: return false
        // Meta or Control held marks a shortcut, so such keys pass through.
        val isModifier = awtEvent.isMetaDown || awtEvent.isControlDown

        return if (!isFocused.value && !isModifier && Character.isLetterOrDigit(awtEvent.keyChar)) {
            logSearchAttempt()
            activate(true, UIGenerator.USER_INPUT)
            // Seeds the field with the typed character and puts the caret after it; for example,
            // typing 'a' gives the text "a" with the caret at offset 1.
            onValueChange(TextFieldValue(awtEvent.keyChar.toString(), selection = TextRange(1)))
            true
        } else {
            false
        }
    }
}
