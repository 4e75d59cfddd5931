/*
 * Turns a content lambda that takes a Boolean into a no-argument composable that always passes
 * true.
 */
package compose.components.dragAndDrop

import androidx.compose.runtime.Composable

internal class DragTargetDraggableContent(private val content : @Composable (Boolean) -> Unit) :
    @Composable () -> Unit {
    @Composable
    override fun invoke() {
        content(true)
    }
}
