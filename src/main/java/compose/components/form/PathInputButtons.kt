/*
 * Draws a row with two buttons for a path field: Apply sends the sanitized path through
 * onValueChange and writes the returned text back into pathState, while Cancel hands the original
 * path to setNewPath.
 */
package compose.components.form

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import jewel.Button
import jewel.unit

import name.kropp.kotlinx.gettext.I18n

@Composable
internal fun AnimatedVisibilityScope.PathInputButtons(
    i18n: I18n,
    onValueChange: (String) -> String,
    sanitizedPathState: State<String>,
    pathState: MutableState<TextFieldValue>,
    setNewPath: (String) -> Unit,
    path: String
) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Button(i18n.tr("Apply"), onClick = {
            val setPath = onValueChange(sanitizedPathState.value)
            pathState.value = pathState.value.copy(
                text = setPath,
                selection = TextRange(setPath.length)
            )
        }, primary = true)
        Spacer(Modifier.width(1.unit))
        Button(i18n.tr("Cancel"), onClick = { setNewPath(path) })
    }

}
