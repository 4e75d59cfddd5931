/*
 * Defines a 24×24 dp globe icon as an `Icon` extension property and caches the `ImageVector` in a
 * private file-level variable after the first read. It is one dark solid path filled with the
 * EvenOdd rule. The path is a radius-9 circle centred on (12, 12) plus an inner outline inside it,
 * so the area within that outline is left unfilled.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType.Companion.EvenOdd
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap.Companion.Butt
import androidx.compose.ui.graphics.StrokeJoin.Companion.Miter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import jewel.icons.Icon

public val Icon.Global: ImageVector
    get() {
        // Returns the cached vector, so only the first read reaches the builder below.
        if (_global != null) {
            return _global!!
        }
        _global = Builder(
            name = "Global",
            defaultWidth = 24.0.dp,
            defaultHeight = 24.0.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = SolidColor(Color(0xFF19191C)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = Butt,
                strokeLineJoin = Miter,
                strokeLineMiter = 4.0f,
                pathFillType = EvenOdd
            ) {
                // Outer subpath: four cubic segments through (3, 12), (12, 3), (21, 12) and (12,
                // 21) approximate the radius-9 circle.
                moveTo(3f, 12f)
                curveTo(3f, 7.0294f, 7.0294f, 3f, 12f, 3f)
                curveTo(16.9683f, 3.0054f, 20.9946f, 7.0317f, 21f, 12f)
                curveTo(21f, 16.9706f, 16.9706f, 21f, 12f, 21f)
                curveTo(7.0294f, 21f, 3f, 16.9706f, 3f, 12f)
                close()
                // Second subpath, inside the circle. Under EvenOdd the region it encloses is
                // covered twice and is therefore cut out.
                moveTo(11.0001f, 15.764f)
                lineTo(13.7793f, 18.762f)
                curveTo(15.4443f, 18.3224f, 16.8895f, 17.2859f, 17.8398f, 15.8498f)
                curveTo(17.1941f, 15.2664f, 16.58f, 14.6489f, 16f, 14f)
                curveTo(15.5304f, 13.3675f, 14.7878f, 12.9962f, 14f, 13f)
                horizontalLineTo(10f)
                // These two curves turn around (10, 11) with radius 1, going from (10, 13) to (10,
                // 9).
                curveTo(8.8954f, 13f, 8f, 12.1046f, 8f, 11f)
                curveTo(8f, 9.8954f, 8.8954f, 9f, 10f, 9f)
                horizontalLineTo(11f)
                curveTo(12.1046f, 9f, 13f, 8.1046f, 13f, 7f)
                verticalLineTo(5.0798f)
                curveTo(10.4431f, 4.6887f, 7.8801f, 5.7477f, 6.345f, 7.8296f)
                curveTo(4.8099f, 9.9115f, 4.5558f, 12.6729f, 5.6852f, 15f)
                horizontalLineTo(9f)
                curveTo(9.7382f, 14.9989f, 10.4506f, 15.2711f, 11.0001f, 15.764f)
                close()
            }
        }.build()
        return _global!!
    }

// Cached instance, built on first access
private var _global: ImageVector? = null
