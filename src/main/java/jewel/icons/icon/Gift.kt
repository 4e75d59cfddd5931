/*
 * Defines a 24×24 dp gift icon as an `Icon` extension property and caches it in a private
 * file-level variable. The getter builds four solid paths in one dark fill, stores the result and
 * returns it, so every later read gets that same instance. The paths are two bow loops meeting at
 * (12, 7.8) above a box split into left and right halves.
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

public val Icon.Gift: ImageVector
    get() {
        // A non-null cache means the vector was already built, so the early return skips
        // rebuilding it.
        if (_gift != null) {
            return _gift!!
        }
        // The viewport matches the default size, so at 24 dp one path unit equals one dp.
        _gift = Builder(
            name = "Gift",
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
                pathFillType = NonZero
            ) {
                // Left loop: starts at the knot (12, 7.8), runs up-left to (9.75, 4.09), curves
                // over the top-left around (6, 5) and returns to the knot.
                moveTo(12f, 7.8f)
                lineTo(9.7476f, 4.0935f)
                curveTo(9.4125f, 3.4234f, 8.7275f, 3f, 7.9782f, 3f)
                curveTo(6.8857f, 3f, 6f, 3.8857f, 6f, 4.9782f)
                curveTo(6f, 5.9212f, 6.6656f, 6.7331f, 7.5903f, 6.918f)
                lineTo(12f, 7.8f)
                close()
            }
            path(
                fill = SolidColor(Color(0xFF19191C)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = Butt,
                strokeLineJoin = Miter,
                strokeLineMiter = 4.0f,
                pathFillType = NonZero
            ) {
                // Mirror of the left loop about x = 12, e.g. (9.7476, 4.0935) becomes (14.2524,
                // 4.0935).
                moveTo(12f, 7.8f)
                lineTo(16.4097f, 6.918f)
                curveTo(17.3344f, 6.7331f, 18f, 5.9212f, 18f, 4.9782f)
                curveTo(18f, 3.8857f, 17.1143f, 3f, 16.0218f, 3f)
                curveTo(15.2725f, 3f, 14.5875f, 3.4234f, 14.2524f, 4.0935f)
                lineTo(12f, 7.8f)
                close()
            }
            path(
                fill = SolidColor(Color(0xFF19191C)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = Butt,
                strokeLineJoin = Miter,
                strokeLineMiter = 4.0f,
                pathFillType = NonZero
            ) {
                // Left half of the box, x 4 to 11 and y 9 to 20. Its bottom-left corner is a
                // radius-3 arc from (7, 20) to (4, 17), with control points about 1.657 (3 ×
                // 0.5523) from each end.
                moveTo(4f, 9f)
                horizontalLineTo(11f)
                verticalLineTo(20f)
                horizontalLineTo(7f)
                curveTo(5.3432f, 20f, 4f, 18.6569f, 4f, 17f)
                verticalLineTo(9f)
                close()
            }
            path(
                fill = SolidColor(Color(0xFF19191C)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = Butt,
                strokeLineJoin = Miter,
                strokeLineMiter = 4.0f,
                pathFillType = NonZero
            ) {
                // Right half, x 13 to 20, drawn from the bottom up with the same radius-3
                // bottom-right corner. The 2-unit strip between x = 11 and 13 stays unfilled.
                moveTo(13f, 20f)
                verticalLineTo(9f)
                horizontalLineTo(20f)
                verticalLineTo(17f)
                curveTo(20f, 18.6569f, 18.6569f, 20f, 17f, 20f)
                horizontalLineTo(13f)
                close()
            }
        }.build()
        return _gift!!
    }

// Cached instance, built on first access
private var _gift: ImageVector? = null
