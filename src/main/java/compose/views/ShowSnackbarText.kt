/*
 * Sends the typed snackbar text, or a fallback when the field is empty, to the snackbar manager.
 */
package compose.views

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.manager.SnackbarManager

suspend fun showSnackbarText(
	snackbarManager: SnackbarManager,
	snackbarText: MutableState<TextFieldValue>,
	defaultText: String,
	textOnlyCheckedState: MutableState<Boolean>
) {
	// Only an empty field falls back, so a field of spaces is sent as typed.
	snackbarManager.showSnackbar(SnackbarInfo.test((
			snackbarText.value.text.ifEmpty { defaultText }),
			textOnlyCheckedState.value
		)
	)
}
