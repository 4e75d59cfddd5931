package compose.components

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import compose.components.decorations.defaultTween

/**
 * How the app's dialogs appear and go: a fade in and a fade out.
 */
internal object DialogProvider {
    /**
     * Both directions use defaultTween, so appearing and disappearing take the same time.
     */
    val enterAnimation: EnterTransition = fadeIn(animationSpec = defaultTween())
    val exitAnimation: ExitTransition = fadeOut(animationSpec = defaultTween())
}

/**
 * The dialog [content] centred over a dimmed window; a tap on the dimmed part asks to dismiss.
 */
@Composable
internal fun AlertDialogBodyContent(onDismissRequest: () -> Unit, content: @Composable () -> Unit) {
    // Fills the whole window and dims it with black at 32% alpha. The tap detector is keyed on
    // onDismissRequest, so it restarts when a new callback is passed.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.32f))
            .pointerInput(onDismissRequest) { detectTapGestures { onDismissRequest() } },
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}
