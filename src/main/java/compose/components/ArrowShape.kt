/*
 * Supplies a Compose shape that outlines a three-point arrow filling the given size, pointing down
 * or right as fixed at construction.
 */
package compose.components

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

internal class ArrowShape(private val direction: ArrowDirection) : Shape {

    /**
     * Two points are corners of the bounds and one is the tip; for a 20x10 size, ToBottom gives
     * (0,0), (10,10), (20,0), with the tip at the bottom center.
     */
    private fun getPathPoints(size: Size): List<Pair<Float, Float>> {
        return when (direction) {
            ArrowDirection.ToBottom -> listOf(
                0f to 0f,
                size.width / 2 to size.height,
                size.width to 0f
            )
            ArrowDirection.ToRight -> listOf(
                0f to 0f,
                size.width to size.height / 2,
                0f to size.height
            )
        }
    }

    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val points = getPathPoints(size)
        val path = Path().apply {
            // The first point starts the contour, and each later point adds an edge from the one
            // before it.
            points.forEachIndexed { index, point ->
                when (index) {
                    0 -> moveTo(point.first, point.second)
                    else -> lineTo(point.first, point.second)
                }
            }
        }
        return Outline.Generic(path)
    }
}
