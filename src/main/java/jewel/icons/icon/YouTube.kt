/*
 * Builds a 24 by 24 dp vector icon the first time the Icon.YouTube extension property is read,
 * then keeps it in a private file-level field so every later read returns that same ImageVector. A
 * single path is filled with one opaque solid color. The path holds two closed subpaths, a rounded
 * outer outline and a triangle inside it; the even-odd fill type leaves the triangle unpainted.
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

public val Icon.YouTube: ImageVector
    get() {
        // The field is null only until the first read completes, so this branch returns the cached
        // vector on every later read.
        if (_youTube != null) {
            return _youTube!!
        }
        // The viewport matches the default size of 24, so one path unit maps to one dp.
        _youTube = Builder(
            name = "YouTube",
            defaultWidth = 24.0.dp,
            defaultHeight = 24.0.dp,
            viewportWidth = 24.0f,
            viewportHeight = 24.0f,
        ).apply {
            // With EvenOdd, the area inside both subpaths is counted twice and stays unfilled,
            // which cuts the triangle out of the outer shape; NonZero could paint over it
            // depending on winding.
            path(
                fill = SolidColor(Color(0xFF19191C)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = Butt,
                strokeLineJoin = Miter,
                strokeLineMiter = 4.0f,
                pathFillType = EvenOdd,
            ) {
                // The outer outline starts at the upper right corner and runs clockwise, with
                // straight vertical sides at x=22 and x=2 between roughly y=11.19 and y=12.81.
                moveTo(21.0054f, 5.6171f)
                curveTo(21.435f, 6.2502f, 21.7074f, 6.9766f, 21.7999f, 7.7361f)
                curveTo(21.9245f, 8.8829f, 21.9913f, 10.0353f, 22.0f, 11.1889f)
                verticalLineTo(12.8068f)
                curveTo(21.9913f, 13.9605f, 21.9245f, 15.113f, 21.7999f, 16.26f)
                curveTo(21.7071f, 17.0187f, 21.4347f, 17.7444f, 21.0054f, 18.3768f)
                curveTo(20.4906f, 18.9415f, 19.7656f, 19.2686f, 19.0016f, 19.2808f)
                curveTo(16.2026f, 19.4953f, 12.0f, 19.5028f, 12.0f, 19.5028f)
                curveTo(12.0f, 19.5028f, 6.7996f, 19.4521f, 5.1997f, 19.2882f)
                curveTo(4.376f, 19.2728f, 3.5885f, 18.9471f, 2.9946f, 18.3761f)
                curveTo(2.565f, 17.7438f, 2.2926f, 17.018f, 2.2001f, 16.2592f)
                curveTo(2.0754f, 15.1123f, 2.0087f, 13.9599f, 2.0f, 12.8063f)
                verticalLineTo(11.1883f)
                curveTo(2.0087f, 10.0349f, 2.0755f, 8.8827f, 2.2001f, 7.7361f)
                curveTo(2.2929f, 6.9767f, 2.5653f, 6.2503f, 2.9946f, 5.6171f)
                curveTo(3.5089f, 5.052f, 4.2344f, 4.7254f, 4.9984f, 4.7151f)
                curveTo(7.7969f, 4.4981f, 11.995f, 4.4981f, 11.995f, 4.4981f)
                horizontalLineTo(12.0044f)
                curveTo(12.0044f, 4.4981f, 16.2026f, 4.4981f, 19.0016f, 4.7151f)
                curveTo(19.7656f, 4.7253f, 20.4912f, 5.052f, 21.0054f, 5.6171f)
                close()
                // The inner triangle has vertices (15.7544, 12.0002), (9.5024, 8.249) and (9.5024,
                // 15.7515), so it points right; verticalLineTo keeps x at 9.5024.
                moveTo(15.7544f, 12.0002f)
                lineTo(9.5024f, 8.249f)
                verticalLineTo(15.7515f)
                lineTo(15.7544f, 12.0002f)
                close()
            }
        }
            .build()

        return _youTube!!
    }

/**
 * This is the shared cache behind Icon.YouTube, and it is written only by the getter.
 */
private var _youTube: ImageVector? = null
