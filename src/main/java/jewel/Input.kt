/*
 * Provides a text input in two layers. The String overload keeps its own TextFieldValue so the
 * cursor survives recomposition, debounces what it reports through onValueChange and reports
 * committed text through onChange on blur or Enter. It draws through the TextFieldValue overload,
 * which wraps a BasicTextField with border, placeholder, label, optional tooltip and error line.
 * Two markers, reported and committed, let it tell its own echoed text from outside changes.
 */
package jewel

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import compose.jewel.TooltipArea
import kotlinx.coroutines.delay
import unnamed.BORDER_COLOR
import unnamed.INPUT_PLACEHOLDER_COLOR

/**
 * How long (ms) an [Input] waits after the last keystroke before it reports the text; 0 reports
 * every keystroke.
 */
val LocalOnInputEventDelay: ProvidableCompositionLocal<Long> = compositionLocalOf { 0L }

/**
 * Single-line text input with an optional label above it and a placeholder shown while it is empty.
 *
 * @param onValueChange gets the text [debounceTimeout] ms after the last keystroke (at once when 0).
 * @param onChange gets the text when the input loses focus or Enter is pressed, if it changed.
 * @param errorText shown under the input while [isError].
 * @param hint shown as a tooltip of the input.
 */
@Composable
fun Input(
    value: String,
    modifier: Modifier = Modifier,
    onValueChange: (String) -> Unit = {},
    enabled: Boolean = true,
    readOnly: Boolean = false,
    label: String? = null,
    placeholder: String? = null,
    isError: Boolean = false,
    errorText: String? = null,
    hint: String? = null,
    onChange: ((String) -> Unit)? = null,
    debounceTimeout: Long = LocalOnInputEventDelay.current,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    // The cursor starts at the end of the text; the value is kept across recompositions so the
    // selection is not reset.
    var field by remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }
    // The last text reported to the caller or received from it; any other value comes from outside and replaces the text.
    var reported by remember { mutableStateOf(value) }
    // Holds the last text sent to onChange or set from outside; commit fires only when the text
    // differs from it, so a blur after Enter does not report the same text twice.
    var committed by remember { mutableStateOf(value) }
    // Runs during composition. If the user typed "a", "a" was reported, and the caller then passes
    // "A", the input replaces the text, moves the cursor to the end and resets both markers, so
    // "A" is not reported back.
    if (value != reported) {
        reported = value
        committed = value
        field = TextFieldValue(value, TextRange(value.length))
    }
    // The effect below survives recompositions, so it reads the latest callback through this
    // holder.
    val currentOnValueChange by rememberUpdatedState(onValueChange)
    if (debounceTimeout > 0) {
        // Keyed on the text, so each keystroke cancels the pending delay. With a 300 ms timeout,
        // typing "a" and then "ab" within 100 ms reports only "ab", 300 ms after the second key.
        LaunchedEffect(field.text) {
            if (field.text != reported) {
                delay(debounceTimeout)
                reported = field.text
                currentOnValueChange(field.text)
            }
        }
    }
    val commit = {
        if (onChange != null && field.text != committed) {
            committed = field.text
            onChange(field.text)
        }
    }
    // Enter commits, but the handler returns false, so the key event still reaches the field.
    Input(
        value = field,
        modifier = modifier
            .onFocusChanged { if (!it.hasFocus) commit() }
            .onPreviewKeyEvent { if (it.type == KeyEventType.KeyDown && it.key == Key.Enter) commit(); false },
        onValueChange = {
            val changed = it.text != field.text
            field = it
            if (changed && debounceTimeout <= 0) {
                // Selection-only changes leave changed false and are not reported. The reported
                // marker is set before the callback, so the caller's echo does not trigger the
                // outside-value reset.
                reported = it.text
                onValueChange(it.text)
            }
        },
        enabled = enabled,
        readOnly = readOnly,
        label = label,
        placeholder = placeholder,
        isError = isError,
        errorText = errorText,
        hint = hint,
        visualTransformation = visualTransformation,
    )
}

@Composable
fun Input(
    value: TextFieldValue,
    modifier: Modifier = Modifier,
    onValueChange: (TextFieldValue) -> Unit = {},
    enabled: Boolean = true,
    readOnly: Boolean = false,
    label: String? = null,
    placeholder: String? = null,
    isError: Boolean = false,
    errorText: String? = null,
    hint: String? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    // Shared with BasicTextField, so the focus read here drives the border color.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    val colors = MaterialTheme.colors
    val textStyle = LocalTextStyle.current.merge(MaterialTheme.typography.body1).copy(
        color = colors.onSurface.copy(alpha = if (enabled) 1f else ContentAlpha.disabled)
    )
    val placeholderColor = rememberUpdatedState(INPUT_PLACEHOLDER_COLOR.current)
    // The error color wins over focus, and a read-only input never gets the focus color.
    val borderColor = when {
        isError -> colors.onError
        focused && !readOnly -> colors.primary
        else -> BORDER_COLOR.current
    }
    val input = @Composable {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            readOnly = readOnly,
            textStyle = textStyle,
            singleLine = true,
            visualTransformation = visualTransformation,
            interactionSource = interactionSource,
            cursorBrush = SolidColor(colors.onSurface),
            decorationBox = { innerTextField ->
                Box(
                    Modifier
                        .heightIn(min = 3.5.unit)
                        .background(if (readOnly) colors.onSurface.copy(alpha = 0.04f) else colors.surface, MaterialTheme.shapes.small)
                        .border(1.unit / 8, borderColor, MaterialTheme.shapes.small)
                        .padding(horizontal = 1.unit),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // Drawn before innerTextField, so the text and cursor lie on top of the fading
                    // placeholder.
                    if (placeholder != null) {
                        AnimatedVisibility(value.text.isEmpty(), enter = fadeIn(), exit = fadeOut(), content = inputPlaceholderContent(placeholder, textStyle, placeholderColor))
                    }
                    innerTextField()
                }
            },
        )
    }
    Column(modifier) {
        if (label != null) {
            Text(label, Modifier.padding(bottom = 0.5.unit), style = MaterialTheme.typography.body2)
        }
        if (hint != null) TooltipArea(hint, content = input) else input()
        // The error line needs both isError and errorText; isError alone only recolors the border.
        if (isError && errorText != null) {
            Text(errorText, Modifier.padding(top = 0.5.unit), color = colors.onError, style = MaterialTheme.typography.body2)
        }
    }
}
