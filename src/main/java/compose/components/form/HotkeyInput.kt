/*
 * Renders a form field that records a keyboard shortcut. Each AWT key event is turned into a
 * "+"-joined string by convertToShortcut and held in local state. The field shows that state,
 * passed through beautifyShortcut, until a non-modifier key press commits it through
 * onValueChange. The Remove link clears the committed value.
 */
package compose.components.form

import androidx.compose.animation.animateContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.demo.LocalI18n

import compose.components.LinkButton
import compose.components.decorations.FastFadeInOut
import compose.components.decorations.defaultTween

import java.awt.event.KeyEvent as AWTKeyEvent

import jewel.Input

@Composable
fun HotkeyInput(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    label: String? = null,
    isErrorValue: Boolean = false,
) {
    val i18n = LocalI18n.current
    // Keyed on value, so a new value from the caller replaces any combination still being shown.
    val internalShortcut = remember(value) { mutableStateOf(value) }

    Field(
        modifier = Modifier.animateContentSize(animationSpec = defaultTween()),
        labelActions = {
            FastFadeInOut(value.isNotEmpty()) {
                val onClick = remember(onValueChange) { { onValueChange("") } }
                LinkButton(i18n.tr("Remove"), onClick)
            }
        },
    ) {
        val beautifiedState = beautifyShortcut(internalShortcut.value)
        // The caret is placed after the text, and edits from Input are ignored, so only onKey
        // changes what is displayed.
        val textFieldValue = TextFieldValue(beautifiedState, TextRange(beautifiedState.length))
        // Shows the current combination while typing; commits it only on a real key press
        val onKey = remember(internalShortcut, onValueChange, value) {
            { event: KeyEvent ->
                val nativeKeyEvent = event.awtEventOrNull!!
                // Releases update the display too, so letting go of Shift while holding Ctrl
                // leaves only "Ctrl" on screen.
                internalShortcut.value = convertToShortcut(nativeKeyEvent)
                // Pressing Shift alone gives CHAR_UNDEFINED and is not an action key, so "Shift"
                // is only shown; pressing A while holding it commits "Shift+A".
                if (nativeKeyEvent.id == AWTKeyEvent.KEY_PRESSED && (nativeKeyEvent.isActionKey || nativeKeyEvent.keyChar != AWTKeyEvent.CHAR_UNDEFINED)) {
                    onValueChange.invoke(internalShortcut.value)
                }
                // Releasing the last modifier yields an empty string, so the field falls back to
                // the committed value instead of going blank.
                if (internalShortcut.value.isEmpty()) internalShortcut.value = value
                // Returning true consumes every key event, so the text field never receives typed
                // characters.
                true
            }
        }
        Input(
            value = textFieldValue,
            onValueChange = { },
            modifier = modifier.onPreviewKeyEvent(onKey),
            enabled = enabled,
            readOnly = readOnly,
            label = label,
            isError = isErrorValue,
        )
    }
}

fun convertToShortcut(e: AWTKeyEvent): String {
    val c = e.keyCode.toChar()
    val keys = mutableListOf<String>()
    // Modifier order differs by platform; AltGr is only checked off Mac.
    if (OS.isMac) {
        if (e.isControlDown) keys.add("Ctrl")
        if (e.isAltDown) keys.add("Alt")
        if (e.isShiftDown) keys.add("Shift")
        if (e.isMetaDown) keys.add("Win")
    } else {
        if (e.isControlDown) keys.add("Ctrl")
        if (e.isMetaDown) keys.add("Win")
        if (e.isShiftDown) keys.add("Shift")
        if (e.isAltDown) keys.add("Alt")
        if (e.isAltGraphDown) keys.add("AltGr")
    }
    if (e.keyChar != AWTKeyEvent.CHAR_UNDEFINED) {
        // Letters are upper-cased; Escape, Enter, Tab, Backspace and Delete have defined chars,
        // so they are named explicitly.
        keys.add(
            when (e.keyCode) {
                AWTKeyEvent.VK_ESCAPE -> "Escape"
                AWTKeyEvent.VK_ENTER -> "Enter"
                AWTKeyEvent.VK_TAB -> "Tab"
                AWTKeyEvent.VK_BACK_SPACE -> "Backspace"
                AWTKeyEvent.VK_DELETE -> "Delete"
                else -> c.run { if (isLetter()) uppercaseChar() else c }.toString()
            }
        )
    } else if (e.isActionKey) {
        // Keys without a character, such as arrows or function keys, use AWT's key text, for
        // example "Left".
        keys.add(AWTKeyEvent.getKeyText(e.keyCode))
    }

    return keys.joinToString("+")
}

@Composable
private fun beautifyShortcut(value: String): String {
    // Off Mac the stored string is shown unchanged.
    if (value.isEmpty() || !OS.isMac) return value
    // On Mac, "Ctrl+Shift+A" loses its pluses, becoming "CtrlShiftA", and then "⌃⇧A".
    return value.replace("+", "")
        .replace("Win", "⌘")
        .replace("Tab", "⇥")
        .replace("Shift", "⇧")
        .replace("CapsLock", "⇪")
        .replace("Ctrl", "⌃")
        .replace("Alt", "⌥")
        .replace("Backspace", "⌫")
        .replace("Escape", "⎋")
        .replace("Left", "←")
        .replace("Up", "↑")
        .replace("Right", "→")
        .replace("Down", "↓")
}
