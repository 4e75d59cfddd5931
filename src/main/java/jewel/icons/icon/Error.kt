/*
 * Builds a 24 by 24 error icon, a filled disc with an X-shaped hole, and exposes it as a cached
 * extension property on Icon.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType.Companion.EvenOdd
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap.Companion.Butt
import androidx.compose.ui.graphics.StrokeJoin.Companion.Miter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import jewel.icons.Icon

/**
 * Holds the built icon after the first read of Error and stays null until then.
 */
private var _error: ImageVector? = null

public val Icon.Error: ImageVector
    get() {
        if (_error !== null) {
            return _error!!
        }
        // The vector is built only on the first read, and later reads return the stored instance
        // from the check above.
        _error = ImageVector.Builder(
            name = "Error",
            defaultWidth = 24.0.dp,
            defaultHeight = 24.0.dp,
            viewportWidth = 24.0f,
            viewportHeight = 24.0f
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
                // The outer circle has radius 9 around (12, 12). Its control points sit 4.9706
                // from each end, which is 9 times about 0.5523.
                moveTo(12.0f, 21.0f)
                curveTo(16.9706f, 21.0f, 21.0f, 16.9706f, 21.0f, 12.0f)
                curveTo(21.0f, 7.0294f, 16.9706f, 3.0f, 12.0f, 3.0f)
                curveTo(7.0294f, 3.0f, 3.0f, 7.0294f, 3.0f, 12.0f)
                curveTo(3.0f, 16.9706f, 7.0294f, 21.0f, 12.0f, 21.0f)
                close()
                // This second subpath traces the X outline inside the disc. Because the fill type
                // is EvenOdd, points covered by both the disc and the X are left unfilled, so the
                // X shows as a hole.
                moveTo(15.351f, 7.235f)
                lineTo(16.765f, 8.649f)
                lineTo(13.414f, 12.0f)
                lineTo(16.703f, 15.288f)
                lineTo(15.288f, 16.703f)
                lineTo(12.0f, 13.414f)
                lineTo(8.743f, 16.671f)
                lineTo(7.329f, 15.257f)
                lineTo(10.586f, 12.0f)
                lineTo(7.221f, 8.635f)
                lineTo(8.635f, 7.222f)
                lineTo(12.0f, 10.585f)
                lineTo(15.351f, 7.235f)
                close()
            }
        }.build()
        return _error!!
    }
