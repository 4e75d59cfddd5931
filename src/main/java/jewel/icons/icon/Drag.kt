/*
 * Builds a 24 by 24 vector icon of six filled dots in two columns of three and exposes it as an
 * extension property on Icon. The getter caches the result in a private top-level variable. The
 * first read builds the ImageVector and later reads return the same instance. Each dot is a
 * separate path of four cubic curves, and only its centre changes between paths.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType.Companion.NonZero
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap.Companion.Butt
import androidx.compose.ui.graphics.StrokeJoin.Companion.Miter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import jewel.icons.Icon

/**
 * Holds the built icon after the first read of Drag; it stays null until then and is never reset
 * afterwards.
 */
private var _drag: ImageVector? = null

public val Icon.Drag: ImageVector
  get() {
    // On every read after the first, this returns the stored vector without rebuilding any paths.
    if (_drag !== null) {
      return _drag!!
    }
    // The viewport matches the 24 dp default size, so one path unit maps to one dp at default
    // size.
    _drag =
        ImageVector
            .Builder(
                name = "Drag",
                defaultWidth = 24.0.dp,
                defaultHeight = 24.0.dp,
                viewportWidth = 24.0f,
                viewportHeight = 24.0f,
            )
            .apply {
              // Draws the top-left dot, a circle of radius 2 centred at (8.5, 5), with no stroke.
              path(
                  fill = SolidColor(Color(0xFF19191C)),
                  stroke = null,
                  strokeLineWidth = 0.0f,
                  strokeLineCap = Butt,
                  strokeLineJoin = Miter,
                  strokeLineMiter = 4.0f,
                  pathFillType = NonZero,
              ) {
                moveTo(8.5f, 7.0f)
                // The control points sit 1.1046 from each end, which is 2 times about 0.5523, the
                // usual factor for approximating a quarter circle with one cubic curve. The four
                // curves run from the bottom point (8.5, 7) through the right, top and left points
                // back to the start.
                curveTo(9.6046f, 7.0f, 10.5f, 6.1046f, 10.5f, 5.0f)
                curveTo(10.5f, 3.8954f, 9.6046f, 3.0f, 8.5f, 3.0f)
                curveTo(7.3954f, 3.0f, 6.5f, 3.8954f, 6.5f, 5.0f)
                curveTo(6.5f, 6.1046f, 7.3954f, 7.0f, 8.5f, 7.0f)
                close()
              }
              // Draws the middle-left dot, the same circle moved down 7 units to centre (8.5, 12).
              path(
                  fill = SolidColor(Color(0xFF19191C)),
                  stroke = null,
                  strokeLineWidth = 0.0f,
                  strokeLineCap = Butt,
                  strokeLineJoin = Miter,
                  strokeLineMiter = 4.0f,
                  pathFillType = NonZero,
              ) {
                moveTo(8.5f, 14.0f)
                curveTo(9.6046f, 14.0f, 10.5f, 13.1046f, 10.5f, 12.0f)
                curveTo(10.5f, 10.8954f, 9.6046f, 10.0f, 8.5f, 10.0f)
                curveTo(7.3954f, 10.0f, 6.5f, 10.8954f, 6.5f, 12.0f)
                curveTo(6.5f, 13.1046f, 7.3954f, 14.0f, 8.5f, 14.0f)
                close()
              }
              // Draws the bottom-left dot, centred at (8.5, 19), again 7 units lower.
              path(
                  fill = SolidColor(Color(0xFF19191C)),
                  stroke = null,
                  strokeLineWidth = 0.0f,
                  strokeLineCap = Butt,
                  strokeLineJoin = Miter,
                  strokeLineMiter = 4.0f,
                  pathFillType = NonZero,
              ) {
                moveTo(8.5f, 21.0f)
                curveTo(9.6046f, 21.0f, 10.5f, 20.1046f, 10.5f, 19.0f)
                curveTo(10.5f, 17.8954f, 9.6046f, 17.0f, 8.5f, 17.0f)
                curveTo(7.3954f, 17.0f, 6.5f, 17.8954f, 6.5f, 19.0f)
                curveTo(6.5f, 20.1046f, 7.3954f, 21.0f, 8.5f, 21.0f)
                close()
              }
              // Draws the right column, which repeats the left column shifted 7 units right to x =
              // 15.5, starting with the top dot at (15.5, 5).
              path(
                  fill = SolidColor(Color(0xFF19191C)),
                  stroke = null,
                  strokeLineWidth = 0.0f,
                  strokeLineCap = Butt,
                  strokeLineJoin = Miter,
                  strokeLineMiter = 4.0f,
                  pathFillType = NonZero,
              ) {
                moveTo(15.5f, 7.0f)
                curveTo(16.6046f, 7.0f, 17.5f, 6.1046f, 17.5f, 5.0f)
                curveTo(17.5f, 3.8954f, 16.6046f, 3.0f, 15.5f, 3.0f)
                curveTo(14.3954f, 3.0f, 13.5f, 3.8954f, 13.5f, 5.0f)
                curveTo(13.5f, 6.1046f, 14.3954f, 7.0f, 15.5f, 7.0f)
                close()
              }
              // Draws the middle-right dot, centred at (15.5, 12).
              path(
                  fill = SolidColor(Color(0xFF19191C)),
                  stroke = null,
                  strokeLineWidth = 0.0f,
                  strokeLineCap = Butt,
                  strokeLineJoin = Miter,
                  strokeLineMiter = 4.0f,
                  pathFillType = NonZero,
              ) {
                moveTo(15.5f, 14.0f)
                curveTo(16.6046f, 14.0f, 17.5f, 13.1046f, 17.5f, 12.0f)
                curveTo(17.5f, 10.8954f, 16.6046f, 10.0f, 15.5f, 10.0f)
                curveTo(14.3954f, 10.0f, 13.5f, 10.8954f, 13.5f, 12.0f)
                curveTo(13.5f, 13.1046f, 14.3954f, 14.0f, 15.5f, 14.0f)
                close()
              }
              // Draws the bottom-right dot, centred at (15.5, 19); its lower edge at y = 21 leaves
              // a 3-unit margin, the same as the top.
              path(
                  fill = SolidColor(Color(0xFF19191C)),
                  stroke = null,
                  strokeLineWidth = 0.0f,
                  strokeLineCap = Butt,
                  strokeLineJoin = Miter,
                  strokeLineMiter = 4.0f,
                  pathFillType = NonZero,
              ) {
                moveTo(15.5f, 21.0f)
                curveTo(16.6046f, 21.0f, 17.5f, 20.1046f, 17.5f, 19.0f)
                curveTo(17.5f, 17.8954f, 16.6046f, 17.0f, 15.5f, 17.0f)
                curveTo(14.3954f, 17.0f, 13.5f, 17.8954f, 13.5f, 19.0f)
                curveTo(13.5f, 20.1046f, 14.3954f, 21.0f, 15.5f, 21.0f)
                close()
              }
            }
            .build()

    // The build above has just assigned _drag, so the non-null assertion holds here.
    return _drag!!
  }
