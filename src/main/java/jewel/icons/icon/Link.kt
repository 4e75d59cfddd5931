/*
 * Lazily builds and caches a 24×24 vector image for the Icon.Link extension property. The first
 * read builds two filled paths into an ImageVector and stores it in a private file-level variable,
 * and later reads return that instance. Each path is the closed outline of a hooked band. The two
 * bands sit roughly point-symmetric, one upper right and one lower left, with their straight
 * diagonal ends facing each other.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp
import jewel.icons.Icon

/**
 * Null until the getter's first read assigns it; never cleared in this file.
 */
private var _link: ImageVector? = null
val Icon.Link: ImageVector
    get() {
        // Returns the cached instance without rebuilding.
        if (_link != null) {
            return _link!!
        }
        _link = ImageVector.Builder(
            name = "Link",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            addPath(
                pathData = PathBuilder().apply {
                    // Outer edge of the upper band: from (18, 4), three curves sweep round the
                    // right end to (21.2, 11.7). A straight run to (16.7, 16.2) then moves 4.5
                    // units along each axis, a 45° diagonal.
                    moveTo(17.9988f, 4.0f)
                    curveTo(19.1988f, 4.0f, 20.2988f, 4.5f, 21.1988f, 5.3f)
                    curveTo(22.0988f, 6.2f, 22.4988f, 7.3f, 22.4988f, 8.5f)
                    curveTo(22.4988f, 9.7f, 22.0988f, 10.8f, 21.1988f, 11.7f)
                    lineTo(16.6988f, 16.2f)
                    // The step of (−1.4, −1.4) crosses the band perpendicular to the diagonal, so
                    // the band is about 1.4 × √2 ≈ 2 units thick.
                    lineTo(15.2988f, 14.8f)
                    lineTo(19.7988f, 10.3f)
                    // The inner edge retraces the hook on a tighter radius, then runs the lower
                    // diagonal back toward the start.
                    curveTo(20.7988f, 9.3f, 20.7988f, 7.7f, 19.7988f, 6.7f)
                    curveTo(18.7988f, 5.7f, 17.1988f, 5.7f, 16.1988f, 6.7f)
                    lineTo(11.6988f, 11.2f)
                    lineTo(10.2988f, 9.8f)
                    lineTo(14.7988f, 5.3f)
                    curveTo(15.5988f, 4.5f, 16.7988f, 4.0f, 17.9988f, 4.0f)
                    close()
                }.nodes,
                fill = SolidColor(Color(0xFF19191C)),
            )
            addPath(
                pathData = PathBuilder().apply {
                    // The lower-left band is traced the other way round. It starts on the inner
                    // edge and runs the diagonal to (12.8, 12.3). It then steps 1.4 units across
                    // the band and follows the outer curve back to the start.
                    moveTo(4.6992f, 16.7998f)
                    curveTo(5.6992f, 17.7998f, 7.2992f, 17.7998f, 8.2992f, 16.7998f)
                    lineTo(12.7992f, 12.2998f)
                    lineTo(14.1992f, 13.6998f)
                    lineTo(9.6992f, 18.1998f)
                    curveTo(8.7992f, 19.0998f, 7.6992f, 19.4998f, 6.4992f, 19.4998f)
                    curveTo(5.2992f, 19.4998f, 4.1992f, 19.0998f, 3.2992f, 18.1998f)
                    curveTo(1.4992f, 16.3998f, 1.4992f, 13.5998f, 3.2992f, 11.7998f)
                    lineTo(7.7992f, 7.2998f)
                    lineTo(9.1992f, 8.6998f)
                    lineTo(4.6992f, 13.1998f)
                    curveTo(3.6992f, 14.1998f, 3.6992f, 15.7998f, 4.6992f, 16.7998f)
                    close()
                }.nodes,
                fill = SolidColor(Color(0xFF19191C)),
            )
        }.build()
        // Non-null because the assignment above has just run.
        return _link!!
    }
