/*
 * Defines a 24 by 24 vector icon as an extension property on Icon, built once on first read and
 * then cached in a file-private variable. Its single even-odd path draws a six-sided outline with
 * a circular hole.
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

public val Icon.Settings: ImageVector
    get() {
        if (_settings != null) {
            return _settings!!
        }
        // A default size of 24 dp over a 24-unit viewport maps one path unit to one dp.
        _settings = Builder(name = "Settings",
                defaultWidth = 24.0.dp, defaultHeight = 24.0.dp, viewportWidth =
                24.0f, viewportHeight = 24.0f).apply {
            path(fill = SolidColor(Color(0xFF19191C)), stroke = null, strokeLineWidth =
                    0.0f, strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter =
                    4.0f, pathFillType = EvenOdd) {
                moveTo(4.0f, 16.5651f)
                lineTo(12.0f, 21.1301f)
                lineTo(20.0f, 16.5651f)
                verticalLineTo(7.4351f)
                lineTo(12.0f, 2.8701f)
                lineTo(4.0f, 7.4351f)
                verticalLineTo(16.5651f)
                close()
                // The circle is centered on (12, 12) with radius 4.5, and even-odd filling turns
                // this second subpath into a hole.
                moveTo(12.0f, 7.5001f)
                // The control offset 2.4853 is 4.5 times about 0.5523, the usual factor for
                // drawing a quarter circle with one cubic.
                curveTo(14.4853f, 7.5001f, 16.5f, 9.5148f, 16.5f, 12.0001f)
                curveTo(16.5f, 14.4854f, 14.4853f, 16.5001f, 12.0f, 16.5001f)
                curveTo(9.5147f, 16.5001f, 7.5f, 14.4854f, 7.5f, 12.0001f)
                curveTo(7.5f, 9.5148f, 9.5147f, 7.5001f, 12.0f, 7.5001f)
                close()
            }
        }
        .build()
        return _settings!!
    }

private var _settings: ImageVector? = null
