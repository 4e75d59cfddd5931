package compose.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

/**
 * Content of the [AlertDialog] that is animated on appear
 *
 * @param content content of the alert dialog to render
 */
@Composable
internal fun AlertDialogBody(
    visibleState: MutableState<Boolean>,
    onDismissRequest: () -> Unit,
    content: @Composable () -> Unit
) {
    AnimatedVisibility(visible = visibleState.value, enter = DialogProvider.enterAnimation, exit = DialogProvider.exitAnimation) {
        AlertDialogBodyContent(onDismissRequest, content)
    }

    // The effect runs once on first composition, so flipping the state to true after the initial
    // frame makes AnimatedVisibility play the enter animation.
    LaunchedEffect(Unit) {
        visibleState.value = true
    }
}
