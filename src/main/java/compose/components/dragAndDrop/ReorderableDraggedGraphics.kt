/*
 * Styles the graphics layer of a dragged item: it fades it to 0.8 alpha, shrinks it to 85%, adds a
 * shadow, and rotates it by a state-held angle around a fixed pivot fraction.
 */
package compose.components.dragAndDrop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin

@Suppress("FunctionName")
internal class ReorderableDraggedGraphics(
    private val state: DragInfo,
    private val transformFractionX: Float,
    private val transformFractionY: Float,
    private val currentOffset: MutableState<Offset>,
    private val rotationAngle: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.run {
            alpha = 0.8f
            shadowElevation = 6f
            // The shift is the drag offset minus currentOffset. For example, a draggableOffset of
            // (300, 200) and a currentOffset of (100, 50) give a translation of (200, 150).
            translationX = state.draggableOffset.x - currentOffset.value.x
            translationY = state.draggableOffset.y - currentOffset.value.y
            // The pivot fractions set the point that rotationZ and the 0.85 scale turn and shrink
            // around.
            transformOrigin = TransformOrigin(
                pivotFractionX = transformFractionX,
                pivotFractionY = transformFractionY,
            )
            rotationZ = rotationAngle.value
            scaleX = 0.85f
            scaleY = 0.85f
        }
    }
}
