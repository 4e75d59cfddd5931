/*
 * On each call with layout coordinates, writes the window position of the layout's local origin
 * into the shared currentOffset state.
 */
package compose.components.dragAndDrop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

@Suppress("FunctionName")
internal class ReorderableWindowOffset(
    private val currentOffset: MutableState<Offset>,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        currentOffset.value = coordinates.localToWindow(Offset.Zero)
    }
}
