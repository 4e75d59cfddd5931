/*
 * Edits a path in a text field whose text is held locally, apart from the committed path the
 * caller passes in. The typed text is trimmed into a sanitized form. While that form differs from
 * the committed path, the file picker is swapped for commit buttons, and Enter or Escape commit or
 * revert. Validation of the sanitized text sets the field's error flag and a fading message.
 */
package compose.components.form

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.demo.LocalI18n

import compose.components.decorations.fastTween
import compose.components.decorations.FastFadeInOut

import jewel.Input

/**
 * Text input for a path with a file picker. The entered path is sanitized before validation,
 * and the last validation error is shown while the current path is invalid.
 **/
@Composable
fun PathInput(
    path: String,
    onValueChange: (String) -> String,
    filePickerLabel: String,
    inputModifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    label: String? = null,
    placeholder: String? = null,
    description: String? = null,
    validate: ((String) -> String?)? = null
) {
    val i18n = LocalI18n.current

    // Seeded from path only once, with the caret at the end; after that it changes only through
    // typing or setNewPath.
    val pathState = remember {
        mutableStateOf(TextFieldValue(path, TextRange(path.length)))
    }
    // Recomputed whenever the field text changes, e.g. "  /tmp/ " becomes "/tmp".
    val sanitizedPath = remember { derivedStateOf { sanitizePath(pathState.value.text) } }
    // Keeps the latest non-null error so the message still has text while it fades out after the
    // error clears.
    var lastValidationError: MutableState<String?> = remember { mutableStateOf(null) }
    // Because derivedStateOf reads sanitizedPath, it also reruns on every text change; the
    // remember keys rebuild it with the current validate lambda.
    val validationError by remember(path, i18n.locale) { // only validate on path change or language change
        derivedStateOf {
            validate?.invoke(sanitizedPath.value)?.also {
                lastValidationError.value = it
            }
        }
    }

    // Replaces the text and puts the caret at its end.
    val setNewPath: (String) -> Unit = remember { { newPath: String -> pathState.value = pathState.value.copy(newPath, TextRange(newPath.length)) } }
    // path.trim strips only whitespace, while sanitizing also strips trailing slashes. So
    // committed "/a/" with untouched text counts as changed ("/a/" vs "/a"), but typing "/a/" over
    // committed "/a" does not.
    val isPathChanged = path.trim() != sanitizedPath.value

    Field(
        description = {
            // keeps showing the last error while the message fades out
            FastFadeInOut(
                validationError != null,
                enter = fadeIn(fastTween()) + expandVertically(fastTween()),
                exit = fadeOut(fastTween()) + shrinkVertically(fastTween())
            ) {
                PathInputValidationError(lastValidationError)
            }
            if (description != null) {
                Text(description)
            }
            Box(modifier = Modifier.fillMaxWidth().animateContentSize(fastTween()), contentAlignment = Alignment.TopStart) {
                FastFadeInOut(!isPathChanged) {
                    PathInputFilePicker(filePickerLabel, setNewPath, path, pathState)
                }
                FastFadeInOut(isPathChanged) {
                    PathInputButtons(i18n, onValueChange, sanitizedPath, pathState, setNewPath, path)
                }
            }
        }
    ) {
        Input(
            pathState.value,
            inputModifier.fillMaxWidth().onPreviewKeyEvent(
                remember(isPathChanged, onValueChange, sanitizedPath, pathState, setNewPath, path) {
                    { event: KeyEvent ->
                        if (event.type == KeyEventType.KeyDown && isPathChanged) {
                            // Runs in the preview pass, before the field sees the key; returning
                            // true consumes it.
                            when (event.key) {
                                Key.Enter -> {
                                    // The field then shows whatever onValueChange returns, which
                                    // may differ from the sanitized text it was given.
                                    setNewPath(onValueChange(sanitizedPath.value))
                                    true
                                }
                                Key.Escape -> {
                                    setNewPath(path)
                                    true
                                }
                                else -> false
                            }
                        } else {
                            false
                        }
                    }
                }
            ),
            remember(pathState) { { value: TextFieldValue -> pathState.value = value } },
            enabled,
            readOnly,
            label,
            placeholder,
            validationError != null
        )
    }
}

/**
 * Removes any run of the listed characters from the end, so "/" alone becomes empty, while
 * trailing tabs are kept.
 */
private fun sanitizePath(path: String) = path.trimStart().trimEnd('/', '\\', '\n', ' ')
