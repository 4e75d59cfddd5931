/*
 * Provides the WhatsNew icon as a cached 24 by 24 dp ImageVector on Icon, using the same
 * null-check, build, store and return sequence as the other getters here. It emits two separate
 * filled paths in the same opaque colour. The first is a circle of radius 2 centred at (12.042,
 * 5). Below it, the second shape spans x 3 to about 21.03 and y 8 to 22; at x about 12.04 its top
 * edge dips down to y 12 and its bottom edge curves down to y 22.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType.Companion.NonZero
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap.Companion.Butt
import androidx.compose.ui.graphics.StrokeJoin.Companion.Miter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import jewel.icons.Icon

public val Icon.WhatsNew: ImageVector
    get() {
        // The !! on the next line is needed because Kotlin cannot smart-cast a mutable top-level
        // var after checking it for null.
        if (cachedWhatsNew != null) {
            return cachedWhatsNew!!
        }
        cachedWhatsNew = Builder(name = "WhatsNew", defaultWidth = 24.0.dp, defaultHeight =
                24.0.dp, viewportWidth = 24.0f, viewportHeight = 24.0f).apply {
            path(fill = SolidColor(Color(0xFF19191C)), stroke = null, strokeLineWidth =
                    0.0f, strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter = 4.0f,
                    pathFillType = NonZero) {
                // Each of the four curves covers a quarter of the circle. The control offset of
                // 1.1046 is about 0.55 times the radius of 2, which is the usual cubic
                // approximation of a circular arc.
                moveTo(14.042f, 5.0f)
                curveTo(14.042f, 6.1046f, 13.1466f, 7.0f, 12.042f, 7.0f)
                curveTo(10.9374f, 7.0f, 10.042f, 6.1046f, 10.042f, 5.0f)
                curveTo(10.042f, 3.8954f, 10.9374f, 3.0f, 12.042f, 3.0f)
                curveTo(13.1466f, 3.0f, 14.042f, 3.8954f, 14.042f, 5.0f)
                close()
            }
            // The second shape is a separate path call rather than a subpath of the first. As a
            // result the two shapes are filled independently, and the winding of one cannot cut
            // into the other.
            path(fill = SolidColor(Color(0xFF19191C)), stroke = null, strokeLineWidth =
                    0.0f, strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter = 4.0f,
                    pathFillType = NonZero) {
                moveTo(12.039f, 12.0f)
                curveTo(13.1905f, 9.5621f, 15.6428f, 8.0051f, 18.339f, 8.0f)
                horizontalLineTo(21.0f)
                lineTo(21.033f, 17.967f)
                horizontalLineTo(18.039f)
                curveTo(15.4136f, 17.9943f, 13.0556f, 19.5793f, 12.039f, 22.0f)
                curveTo(10.8873f, 19.5623f, 8.4351f, 18.0053f, 5.739f, 18.0f)
                horizontalLineTo(3.0f)
                verticalLineTo(8.0f)
                horizontalLineTo(5.739f)
                // This curve returns to the start point (12.039, 12), so close() adds no visible
                // segment.
                curveTo(8.4352f, 8.0051f, 10.8875f, 9.5621f, 12.039f, 12.0f)
                close()
            }
        }
        .build()
        return cachedWhatsNew!!
    }

/**
 * Stays null until Icon.WhatsNew is first read, and afterwards holds the single built vector.
 */
private var cachedWhatsNew: ImageVector? = null
