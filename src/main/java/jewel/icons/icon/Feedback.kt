/*
 * Defines a speech-bubble icon with three round dots cut out, exposed as an extension property on
 * Icon. The getter builds the ImageVector on the first read, keeps it in a file-private variable,
 * and returns it from there afterwards. A single even-odd path draws the bubble outline and then
 * three circles that become holes.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import jewel.icons.Icon

/**
 * Null until the Feedback getter first runs.
 */
@Suppress("ObjectPropertyName")
private var _feedback: ImageVector? = null

val Icon.Feedback: ImageVector
    get() {
        if (_feedback != null) {
            return _feedback!!
        }
        val solidColor = Color(0xFF19191C)
        // The viewport matches the 24 dp default size, so the coordinates below are in dp.
        _feedback = ImageVector.Builder(
            name = "Feedback",
            defaultWidth = 24.0.dp,
            defaultHeight = 24.0.dp,
            viewportWidth = 24.0f,
            viewportHeight = 24.0f,
        ).apply {
            // Even-odd fill turns each circle enclosed by the bubble into a hole, whatever its
            // direction or start point.
            path(
                fill = SolidColor(solidColor),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4.0f,
                pathFillType = PathFillType.EvenOdd,
            ) {
                // The bubble is a capsule spanning x 2 to 22 and y 6 to 16, with ends of radius 5
                // centred at (17,11) and (7,11). The start point (20.5356,14.5356) lies 45 degrees
                // below the right centre.
                moveTo(20.5356f, 14.5356f)
                curveTo(21.4732f, 13.5979f, 22.0f, 12.3261f, 22.0f, 11.0f)
                curveTo(22.0f, 9.6739f, 21.4732f, 8.4021f, 20.5356f, 7.4644f)
                curveTo(19.5979f, 6.5268f, 18.3261f, 6.0f, 17.0f, 6.0f)
                horizontalLineTo(7.0f)
                // The control offset 2.7614 is 5 × 0.5523, the cubic approximation of a quarter
                // circle; the dots use 1.5 × 0.5523 ≈ 0.8284.
                curveTo(4.2386f, 6.0f, 2.0f, 8.2386f, 2.0f, 11.0f)
                curveTo(2.0f, 13.7614f, 4.2386f, 16.0f, 7.0f, 16.0f)
                // The tail drops to (7,20), then runs diagonally back to the bottom edge at x 11.
                verticalLineTo(20.0f)
                lineTo(11.0f, 16.0f)
                horizontalLineTo(17.0f)
                curveTo(18.3261f, 16.0f, 19.5979f, 15.4732f, 20.5356f, 14.5356f)
                close()
                // The dots have radius 1.5 and are centred at x 17, 12 and 7 on y 11.
                moveTo(15.5f, 11.0f)
                curveTo(15.5f, 10.1716f, 16.1716f, 9.5f, 17.0f, 9.5f)
                curveTo(17.8284f, 9.5f, 18.5f, 10.1716f, 18.5f, 11.0f)
                curveTo(18.5f, 11.8284f, 17.8284f, 12.5f, 17.0f, 12.5f)
                curveTo(16.1716f, 12.5f, 15.5f, 11.8284f, 15.5f, 11.0f)
                close()
                moveTo(12.0f, 9.5f)
                curveTo(12.8284f, 9.5f, 13.5f, 10.1716f, 13.5f, 11.0f)
                curveTo(13.5f, 11.8284f, 12.8284f, 12.5f, 12.0f, 12.5f)
                curveTo(11.1716f, 12.5f, 10.5f, 11.8284f, 10.5f, 11.0f)
                curveTo(10.5f, 10.1716f, 11.1716f, 9.5f, 12.0f, 9.5f)
                close()
                moveTo(5.5f, 11.0f)
                curveTo(5.5f, 10.1716f, 6.1716f, 9.5f, 7.0f, 9.5f)
                curveTo(7.8284f, 9.5f, 8.5f, 10.1716f, 8.5f, 11.0f)
                curveTo(8.5f, 11.8284f, 7.8284f, 12.5f, 7.0f, 12.5f)
                curveTo(6.1716f, 12.5f, 5.5f, 11.8284f, 5.5f, 11.0f)
                close()
            }
        }.build()
        return _feedback!!
    }
