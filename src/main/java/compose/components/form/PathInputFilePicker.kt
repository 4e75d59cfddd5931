/*
 * Renders a labeled link button that opens a folder picker through pathInputFilePickerAction.
 */
package compose.components.form

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.demo.LocalApplicationWindow

import compose.components.LinkButton

@Composable
internal fun AnimatedVisibilityScope.PathInputFilePicker(
    filePickerLabel: String,
    setNewPath: (String) -> Unit,
    path: String,
    pathState: MutableState<TextFieldValue>
) {
    // Read during composition, since a composition local can't be read inside the onClick lambda.
    val window = LocalApplicationWindow.current
    LinkButton(filePickerLabel, onClick = { pathInputFilePickerAction(window, setNewPath, path, pathState) })
}
