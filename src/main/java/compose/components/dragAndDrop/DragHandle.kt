/*
 * Wraps drag-handle content in a Box that, when a DragTargetInfo is provided, stores the Box's
 * layout coordinates into it whenever positioning changes.
 */
package compose.components.dragAndDrop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned

@Composable
fun DragHandle(
    content: @Composable BoxScope.() -> Unit
) {
    val state = LocalDragTargetInfo.current
    // Without a DragTargetInfo in scope, a plain Modifier is used, so nothing is recorded.
    val modifier = if (state is DragTargetInfo) {
        Modifier.onGloballyPositioned {
            state.dragHandleCoords = it
        }
    } else {
        Modifier
    }

    return Box(modifier = modifier, content = content)
}
