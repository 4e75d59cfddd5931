/*
 * Defines an outlined five-pointed star icon as an extension property on Icon. The getter builds
 * the ImageVector on the first read, caches it in a file-private variable, and returns that cached
 * object on every later read. One even-odd path holds an outer and an inner star, so only the band
 * between them is painted.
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
 * Stays null until the first read of FavoriteOutlined; that getter is the only code here that
 * assigns it.
 */
@Suppress("ObjectPropertyName")
private var _favoriteOutlined: ImageVector? = null

val Icon.FavoriteOutlined: ImageVector
    get() {
        // Returning early skips the builder, so every read after the first yields the same object.
        if (_favoriteOutlined != null) {
            return _favoriteOutlined!!
        }
        val solidColor = Color(0xFF19191C)
        // The default size and the viewport are both 24, so one path unit maps to one dp.
        _favoriteOutlined = ImageVector.Builder(
            name = "FavoriteOutlined",
            defaultWidth = 24.0.dp,
            defaultHeight = 24.0.dp,
            viewportWidth = 24.0f,
            viewportHeight = 24.0f,
        ).apply {
            // With the stroke set to null, the width, cap, join and miter values have no visible
            // effect, and the shape comes from the fill alone.
            path(
                fill = SolidColor(solidColor),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4.0f,
                pathFillType = PathFillType.EvenOdd,
            ) {
                // Outer star with tips near (12,2), (2,9), (5.7,20.9), (18.3,20.9) and (22,9);
                // each tip is rounded by a pair of cubic curves.
                moveTo(14.7517f, 9.0013f)
                lineTo(12.4749f, 2.3352f)
                curveTo(12.4063f, 2.1349f, 12.215f, 2.0f, 11.9995f, 2.0f)
                curveTo(11.784f, 2.0f, 11.5927f, 2.1349f, 11.5241f, 2.3352f)
                lineTo(9.2473f, 9.0013f)
                horizontalLineTo(2.5013f)
                curveTo(2.2864f, 8.9984f, 2.0942f, 9.1319f, 2.0258f, 9.3316f)
                curveTo(1.9573f, 9.5313f, 2.0283f, 9.7515f, 2.2014f, 9.8764f)
                lineTo(7.7709f, 13.9504f)
                lineTo(5.6647f, 20.3559f)
                curveTo(5.5978f, 20.5583f, 5.6713f, 20.78f, 5.8469f, 20.9051f)
                curveTo(6.0225f, 21.0302f, 6.2602f, 21.0304f, 6.436f, 20.9056f)
                lineTo(11.9995f, 16.9624f)
                lineTo(17.563f, 20.9056f)
                curveTo(17.7388f, 21.0312f, 17.9771f, 21.0315f, 18.1532f, 20.9062f)
                curveTo(18.3292f, 20.7809f, 18.4028f, 20.5586f, 18.3353f, 20.3559f)
                lineTo(16.2291f, 13.9504f)
                lineTo(21.7986f, 9.8764f)
                curveTo(21.9717f, 9.7515f, 22.0427f, 9.5313f, 21.9742f, 9.3316f)
                curveTo(21.9058f, 9.1319f, 21.7136f, 8.9984f, 21.4987f, 9.0013f)
                horizontalLineTo(14.7517f)
                close()
                // Under even-odd, this inner star stays unfilled, and its distance from the outer
                // edges sets the outline width: for example, 11.0012 − 9.0013 ≈ 2 units between
                // the upper horizontal edges.
                moveTo(16.8732f, 11.0012f)
                horizontalLineTo(13.3213f)
                lineTo(11.9995f, 7.1311f)
                lineTo(10.6777f, 11.0012f)
                horizontalLineTo(7.1267f)
                lineTo(10.1249f, 13.1943f)
                lineTo(8.9908f, 16.6434f)
                lineTo(11.9995f, 14.511f)
                lineTo(15.0095f, 16.6444f)
                lineTo(13.8751f, 13.1943f)
                lineTo(16.8732f, 11.0012f)
                close()
            }
        }.build()
        return _favoriteOutlined!!
    }
