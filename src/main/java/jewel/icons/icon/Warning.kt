/*
 * Provides the Warning icon as a cached 24 by 24 dp ImageVector extension on Icon. It follows the
 * same order as the other icon getters: check the cache, build, store, return. Its single filled
 * path holds three closed subpaths. The first is a round-cornered triangle spanning x 2.46 to
 * 21.52 and y 3.0 to 20.0. The second is a circle of radius 1.5 centred at (11.99, 16.5), and the
 * third is a 2 by 5 rectangle from (11, 8) to (13, 13).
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

public val Icon.Warning: ImageVector
    get() {
        // The !! on the next line is required because a mutable top-level var cannot be smart-cast
        // after a null check.
        if (cachedWarning != null) {
            return cachedWarning!!
        }
        cachedWarning = Builder(name = "Warning", defaultWidth = 24.0.dp, defaultHeight =
                24.0.dp, viewportWidth = 24.0f, viewportHeight = 24.0f).apply {
            // All three subpaths share this one NonZero fill. That means the winding direction of
            // each subpath decides whether it is filled or cut out.
            path(fill = SolidColor(Color(0xFF19191C)), stroke = null, strokeLineWidth =
                    0.0f, strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter =
                    4.0f, pathFillType = NonZero) {
                moveTo(12.9459f, 3.5521f)
                lineTo(21.5199f, 18.4001f)
                curveTo(21.9439f, 19.1351f, 21.8499f, 20.0001f, 21.0009f, 20.0001f)
                horizontalLineTo(3.8549f)
                curveTo(3.0049f, 20.0001f, 2.0379f, 19.1351f, 2.4629f, 18.4001f)
                lineTo(11.0359f, 3.5521f)
                curveTo(11.233f, 3.211f, 11.597f, 3.001f, 11.9909f, 3.001f)
                curveTo(12.3848f, 3.001f, 12.7488f, 3.211f, 12.9459f, 3.5521f)
                close()
                // On screen the triangle runs clockwise, while this circle runs right, top, left,
                // bottom, which is counter-clockwise. The winding number inside the circle is
                // therefore +1 − 1 = 0, so it is left unfilled. Reversing its point order would
                // fill it instead.
                moveTo(13.4909f, 16.5001f)
                curveTo(13.4909f, 15.6717f, 12.8193f, 15.0001f, 11.9909f, 15.0001f)
                curveTo(11.1624f, 15.0001f, 10.4909f, 15.6717f, 10.4909f, 16.5001f)
                curveTo(10.4909f, 17.3285f, 11.1624f, 18.0001f, 11.9909f, 18.0001f)
                curveTo(12.8193f, 18.0001f, 13.4909f, 17.3285f, 13.4909f, 16.5001f)
                close()
                // This rectangle runs down, right, up, left, which is counter-clockwise like the
                // circle. It is therefore also cut out of the triangle under NonZero.
                moveTo(10.9999f, 8.0001f)
                verticalLineTo(13.0001f)
                horizontalLineTo(12.9999f)
                verticalLineTo(8.0001f)
                horizontalLineTo(10.9999f)
                close()
            }
        }
        .build()
        return cachedWarning!!
    }

/**
 * Assigned once, on the first read of Icon.Warning, and then returned unchanged by every later
 * read.
 */
private var cachedWarning: ImageVector? = null
