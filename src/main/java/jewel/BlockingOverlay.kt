package jewel

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Whether the window content is blocked, e.g. while a dropdown menu is open.
 */
class BlockingOverlayState {
    var displayed by mutableStateOf(false)
}

/**
 * Null where no overlay is placed; then the controls that would show it do nothing.
 */
val LocalBlockingOverlayState: ProvidableCompositionLocal<BlockingOverlayState?> = staticCompositionLocalOf { null }

/**
 * Covers the whole window and swallows every pointer event while the overlay state is displayed.
 * Place it after the content so it lies above it.
 */
@Composable
fun BlockingOverlay() {
    // Without a provided state nothing is drawn and no input is blocked.
    val state = LocalBlockingOverlayState.current ?: return
    if (state.displayed) {
        Box(
            Modifier.fillMaxSize().pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        // Consuming every change keeps presses and moves from reaching the
                        // handlers underneath.
                        awaitPointerEvent().changes.forEach { it.consume() }
                    }
                }
            }
        )
    }
}
