/*
 * Defines a 24 by 24 vector icon named Slack as an extension property on Icon, built on first read
 * and returned from a cache afterwards. The getter checks a file-private nullable variable, fills
 * it through ImageVector.Builder with one path, and returns it. That path holds two closed
 * subpaths under the even-odd rule: a large outline and a small quadrilateral left unpainted.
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

public val Icon.Slack: ImageVector
    get() {
        // A non-null value means an earlier read built the vector. The cache is at file level, so
        // every Icon receiver gets the same instance.
        if (_slack != null) {
            return _slack!!
        }
        _slack = Builder(name = "Slack",
                defaultWidth = 24.0.dp, defaultHeight = 24.0.dp, viewportWidth = 24.0f,
                viewportHeight = 24.0f).apply {
            // Even-odd filling paints only regions crossed an odd number of times, which leaves
            // the inner quadrilateral empty. The stroke settings draw nothing because stroke is
            // null.
            path(fill = SolidColor(Color(0xFF19191C)), stroke = null, strokeLineWidth =
                    0.0f, strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter =
                    4.0f, pathFillType = EvenOdd) {
                // The outline runs from here up to the top, then to the left, the bottom and the
                // right. It reaches y = 3.0, x = 3.0, y = 21.0 and x = 21.0, leaving a 3-unit
                // margin in the viewport.
                moveTo(20.55f, 11.83f)
                curveTo(20.25f, 11.54f, 19.88f, 11.39f, 19.43f, 11.39f)
                curveTo(19.27f, 11.39f, 19.11f, 11.42f, 18.93f, 11.49f)
                lineTo(17.16f, 12.1f)
                lineTo(16.02f, 8.68f)
                lineTo(17.72f, 8.1f)
                curveTo(18.04f, 7.99f, 18.3f, 7.8f, 18.52f, 7.54f)
                curveTo(18.73f, 7.28f, 18.84f, 6.98f, 18.84f, 6.66f)
                curveTo(18.84f, 6.23f, 18.69f, 5.87f, 18.38f, 5.59f)
                curveTo(18.07f, 5.3f, 17.7f, 5.16f, 17.27f, 5.16f)
                curveTo(17.11f, 5.16f, 16.95f, 5.18f, 16.8f, 5.22f)
                lineTo(15.05f, 5.81f)
                lineTo(14.48f, 4.07f)
                // From (14.48, 4.07) these curves bend over the top point (12.98, 3.0) and return
                // to (11.43, 4.56), rounding the end of a straight run.
                curveTo(14.37f, 3.76f, 14.18f, 3.5f, 13.9f, 3.3f)
                curveTo(13.63f, 3.1f, 13.32f, 3.0f, 12.98f, 3.0f)
                curveTo(12.56f, 3.0f, 12.19f, 3.15f, 11.89f, 3.46f)
                curveTo(11.58f, 3.77f, 11.43f, 4.13f, 11.43f, 4.56f)
                curveTo(11.43f, 4.73f, 11.46f, 4.9f, 11.52f, 5.07f)
                lineTo(12.1f, 6.8f)
                lineTo(8.73f, 7.94f)
                lineTo(8.15f, 6.21f)
                curveTo(8.05f, 5.88f, 7.85f, 5.62f, 7.58f, 5.43f)
                curveTo(7.31f, 5.24f, 7.0f, 5.14f, 6.66f, 5.14f)
                curveTo(6.23f, 5.14f, 5.86f, 5.29f, 5.56f, 5.6f)
                curveTo(5.26f, 5.91f, 5.11f, 6.28f, 5.11f, 6.71f)
                curveTo(5.11f, 6.87f, 5.14f, 7.04f, 5.2f, 7.21f)
                lineTo(5.77f, 8.94f)
                lineTo(4.07f, 9.51f)
                curveTo(3.76f, 9.61f, 3.5f, 9.81f, 3.3f, 10.08f)
                curveTo(3.1f, 10.35f, 3.0f, 10.66f, 3.0f, 11.0f)
                curveTo(3.0f, 11.43f, 3.15f, 11.8f, 3.44f, 12.09f)
                curveTo(3.73f, 12.38f, 4.1f, 12.53f, 4.53f, 12.53f)
                curveTo(4.69f, 12.53f, 4.86f, 12.5f, 5.05f, 12.44f)
                lineTo(6.74f, 11.86f)
                lineTo(7.88f, 15.25f)
                lineTo(6.19f, 15.82f)
                curveTo(5.88f, 15.92f, 5.62f, 16.12f, 5.42f, 16.39f)
                curveTo(5.22f, 16.66f, 5.12f, 16.97f, 5.12f, 17.31f)
                curveTo(5.12f, 17.75f, 5.27f, 18.11f, 5.56f, 18.4f)
                curveTo(5.85f, 18.69f, 6.22f, 18.83f, 6.66f, 18.83f)
                curveTo(6.81f, 18.83f, 6.99f, 18.79f, 7.2f, 18.73f)
                lineTo(8.87f, 18.17f)
                lineTo(9.46f, 19.93f)
                curveTo(9.56f, 20.26f, 9.76f, 20.52f, 10.03f, 20.71f)
                curveTo(10.3f, 20.9f, 10.61f, 21.0f, 10.95f, 21.0f)
                curveTo(11.38f, 21.0f, 11.75f, 20.84f, 12.05f, 20.53f)
                curveTo(12.35f, 20.22f, 12.5f, 19.86f, 12.5f, 19.43f)
                curveTo(12.5f, 19.26f, 12.47f, 19.09f, 12.41f, 18.92f)
                lineTo(11.82f, 17.15f)
                lineTo(15.17f, 16.0f)
                lineTo(15.78f, 17.8f)
                curveTo(15.89f, 18.13f, 16.08f, 18.39f, 16.36f, 18.58f)
                curveTo(16.63f, 18.77f, 16.94f, 18.87f, 17.28f, 18.87f)
                curveTo(17.7f, 18.87f, 18.07f, 18.71f, 18.37f, 18.4f)
                curveTo(18.67f, 18.09f, 18.82f, 17.73f, 18.82f, 17.3f)
                curveTo(18.82f, 17.11f, 18.79f, 16.94f, 18.74f, 16.79f)
                lineTo(18.13f, 14.98f)
                lineTo(19.99f, 14.34f)
                // This curve reaches the rightmost point (21.0, 12.93), and the next one ends on
                // the start point, so close() adds no visible segment.
                curveTo(20.66f, 14.1f, 21.0f, 13.63f, 21.0f, 12.93f)
                curveTo(21.0f, 12.49f, 20.85f, 12.12f, 20.55f, 11.83f)
                close()
                // The second subpath is a quadrilateral with corners near (14.19, 13.08), (10.84,
                // 14.22), (9.70, 10.83) and (13.05, 9.67), which the even-odd rule cuts out of the
                // outline.
                moveTo(14.1902f, 13.0799f)
                lineTo(10.8402f, 14.2199f)
                lineTo(9.7002f, 10.8299f)
                lineTo(13.0502f, 9.6699f)
                lineTo(14.1902f, 13.0799f)
                close()
            }
        }
        .build()
        return _slack!!
    }

/**
 * Starts null and holds the built vector after the first read. Nothing here resets it.
 */
private var _slack: ImageVector? = null
